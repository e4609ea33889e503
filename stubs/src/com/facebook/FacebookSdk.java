// Stand-in for the Facebook SDK (not served here): it keeps what it is given.
package com.facebook;

public class FacebookSdk {
    private static boolean debugEnabled;
    private static boolean autoInitEnabled;
    private static boolean initialized;
    private static String applicationId;

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void fullyInitialize() {
        initialized = true;
    }
}
