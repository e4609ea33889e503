/*
 * Thrown by InitModel.Builder.build when keys, links, activity or delegate is null.
 */
package org.evredex.promotion.models;

public class MissingParametersException extends Exception {
}
