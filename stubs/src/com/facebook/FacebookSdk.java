// Stand-in for the Facebook SDK (not served here): it keeps the app id it is given.
package com.facebook;

public class FacebookSdk {
    private static String applicationId;

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Empty body, unlike the SDK, which starts its initialization here.
     */
    public static void fullyInitialize() {
    }
}
