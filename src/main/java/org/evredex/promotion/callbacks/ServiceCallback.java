package org.evredex.promotion.callbacks;

/**
 * Result callback: a utm string on success, or an error with no detail.
 */
public interface ServiceCallback {
    void onUtmReceived(String utm);

    void onError();
}
