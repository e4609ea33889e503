// Stand-in for the AppsFlyer SDK, whose attribution server can't be reached here.
// The conversion data are the query parameters of the link that launched the activity;
// a launch without them is an organic install.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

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

    public void setDebugLog(boolean debug) {
    }

    public void startTracking(Activity activity) {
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

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
    }
}
