/*
 * Receives AppsFlyer conversion callbacks, turns the first successful conversion into a stored
 * attribution snapshot and a compact attribution string, and passes that string, or an error, to
 * the registered ServiceCallback. onConversionDataSuccess turns every value into a string and
 * hands the map to handleConversionData. That method stores the matching keys and reports an
 * "info" event once, then notifies the listener on every call. buildAttributionString combines the
 * static attributionData with DataStorage's MERGE_DATA, MULTI_DATA and ADDITIONAL_ID tables. The
 * listener must be set before conversion data arrives, or the result is dropped.
 */
package org.evredex.promotion;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.evredex.promotion.callbacks.ServiceCallback;

public class AttributionManager implements AppsFlyerConversionListener {
    /**
     * Created lazily with no synchronization, so getInstance assumes calls from a single thread.
     */
    private static AttributionManager instance;
    /**
     * Static and shared by every caller of buildAttributionString; it only ever holds keys that
     * appear among the MERGE_DATA values.
     */
    private static Map<String, String> attributionData = new HashMap<>();
    /**
     * Only zero versus nonzero matters here: the store-and-report step in handleConversionData
     * runs once per instance.
     */
    private int conversions = 0;
    private String campaign = "none";
    private String mediaSource = "none";
    private ServiceCallback listener;

    private AttributionManager() {
    }

    public static AttributionManager getInstance() {
        if (instance == null) {
            instance = new AttributionManager();
        }
        return instance;
    }

    public void setListener(ServiceCallback listener) {
        this.listener = listener;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attribution) {
    }

    @Override
    public void onAttributionFailure(String error) {
    }

    @Override
    public void onConversionDataFail(String error) {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> attributedData) {
        Map<String, String> conversionData = new HashMap<>();

        for (String key : attributedData.keySet()) {
            Object val = attributedData.get(key);
            // Null values become "0", so a conversion entry {"campaign": null} is stored as "0"
            // rather than being dropped.
            conversionData.put(key, val == null ? "0" : String.valueOf(val));
        }
        handleConversionData(conversionData);
    }

    // Joins stored attribution values: fields by "|", groups by "_"
    public static String buildAttributionString() {
        // For each MERGE_DATA group the prefix is written first and the group's values follow it
        // directly, with no separator after the prefix.
        String result = "";
        for (Map.Entry<String, String[]> entry : DataStorage.MERGE_DATA.entrySet()) {
            String prefix = entry.getKey();
            String[] values = entry.getValue();
            result += prefix;
            // In a MULTI_DATA group, only the first value can end the group early. If that value
            // is present it is written and the loop stops. If it is absent it writes nothing, and
            // the remaining values are handled as in an ordinary group. Example: values [a, b],
            // only b stored as "x" gives "px".
            boolean multiple = DataStorage.MULTI_DATA.containsKey(prefix);
            for (String value : values) {
                if (attributionData.containsKey(value) && multiple) {
                    result += (DataStorage.ADDITIONAL_ID.containsKey(value) ? (DataStorage.ADDITIONAL_ID.get(value) + "|") : "") + attributionData.get(value) + "|";
                    break;
                } else if (multiple) {
                    multiple = false;
                } else if (attributionData.containsKey(value)) {
                    result += (DataStorage.ADDITIONAL_ID.containsKey(value) ? (DataStorage.ADDITIONAL_ID.get(value) + "|") : "") + attributionData.get(value) + "|";
                } else {
                    // Missing values in an ordinary group keep their position as "0", so values
                    // [a, b] with only b stored as "x" gives "p0|x".
                    result += "0|";
                }
            }
            // Drops the trailing "|" of this group, then appends "_" as the group separator.
            result = result.replaceAll("\\|$", "") + "_";
        }

        // Removes the last group separator and replaces every space or literal "%20" with "_", so
        // spaces inside values look the same as group separators.
        return result.replaceAll("_$", "").replaceAll("%20| ", "_");
    }

    private void handleConversionData(Map<String, String> conversionData) {
        if (conversions == 0) {
            conversions++;
            storeAttributionValues(conversionData);
            // Missing campaign or media_source keys fall back to "none", which getMediaSource then
            // returns.
            campaign = conversionData.get("campaign") != null ? conversionData.get("campaign") : "none";
            mediaSource = conversionData.get("media_source") != null ? conversionData.get("media_source") : "none";
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("status", campaign);
            eventValue.put("media_source", mediaSource);
            // This event is sent only for the first conversion, because the conversions counter is
            // no longer zero afterwards.
            AppsFlyerLib.getInstance().trackEvent(DataStorage.getInstance().getActivity(), "info", eventValue);
        }
        // The listener is called on every conversion, including repeats, but always with a string
        // built from the first stored snapshot.
        if (listener != null) {
            listener.onUtmReceived(buildAttributionString());
        }
    }

    private void storeAttributionValues(Map<String, String> conversionData) {
        // Clearing first makes the snapshot contain only keys from this conversion that MERGE_DATA
        // names; all other keys are ignored.
        attributionData.clear();
        for (Map.Entry<String, String[]> entry : DataStorage.MERGE_DATA.entrySet()) {
            for (String value : entry.getValue()) {
                if (conversionData.containsKey(value)) {
                    attributionData.put(value, conversionData.get(value));
                }
            }
        }
    }
}
