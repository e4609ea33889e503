// Stand-in for the AppsFlyer SDK, whose attribution server can't be reached here.
// The conversion data are the query parameters of the link that launched the activity;
// a launch without them is an organic install.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        this.devKey = key;
        this.listener = listener;
        return this;
    }

    /**
     * Empty body, unlike the SDK, where true turns on its debug logging.
     */
    public void setDebugLog(boolean debug) {
    }

    public void startTracking(Activity activity) {
        // The failure callback runs at once, inside this call, while the SDK reports conversion
        // results asynchronously.
        if (devKey == null || devKey.isEmpty()) {
            listener.onConversionDataFail("dev key is empty");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        Uri link = activity.getIntent().getData();
        if (link != null && link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                data.put(name, link.getQueryParameter(name));
            }
        }
        data.put("af_status", data.isEmpty() ? "Organic" : "Non-organic");
        listener.onConversionDataSuccess(data);
    }

    // The install id, made once per install
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            prefs.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        return prefs.getString("uid", null);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only writes a log line under the tag AppsFlyer; the SDK sends the event to its servers.
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
    }
}
