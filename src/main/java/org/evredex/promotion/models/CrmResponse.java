/*
 * Reply model of the CRM registration POST, holding only its success flag, as in {"success":true}.
 */
package org.evredex.promotion.models;

public class CrmResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "CrmResponse{success=" + success + "}";
    }
}
