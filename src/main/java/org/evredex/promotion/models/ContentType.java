/*
 * Integer codes that openContentByType matches to choose how the content URL is opened.
 */
package org.evredex.promotion.models;

public class ContentType {
    public static final int EXTERNAL = 0;
    public static final int INTERNAL = 1;
    public static final int CROSSWALK = 2;
    public static final int CUSTOMTABS = 3;
}
