/*
 * Process-wide holder of the promotion's settings and tokens: one lazily made instance, reached
 * through getInstance, whose fields are filled by setters and read later, as ContentActivity reads
 * the content link. The static maps describe how attribution values are grouped into the utm
 * string, whose shape the tests show, e.g. "cmp:c_1|id|7_src:fb|0_ad:set|a1". getContentUrl joins
 * the stored link and that string, so the utm only shows up if it is set before the content screen
 * is created.
 */
package org.evredex.promotion;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStorage {
    // Attribution groups in order: a prefix and the AppsFlyer conversion keys joined after it
    public static final Map<String, String[]> MERGE_DATA = new LinkedHashMap<>();
    // Groups whose keys are alternatives: the first one present is taken
    public static final Map<String, Boolean> MULTI_DATA = new HashMap<>();
    // Labels put before a value
    public static final Map<String, String> ADDITIONAL_ID = new HashMap<>();

    static {
        // The tests expect the groups in this insertion order, cmp then src then ad, joined by
        // underscores.
        MERGE_DATA.put("cmp:", new String[]{"campaign", "af_c_id"});
        MERGE_DATA.put("src:", new String[]{"media_source", "af_channel"});
        MERGE_DATA.put("ad:", new String[]{"adset", "adgroup", "af_ad"});
        // In the tests, a link with adset=a1 and adgroup=g1 yields "ad:set|a1", while one with
        // only adgroup=g1 yields "ad:g1".
        MULTI_DATA.put("ad:", true);
        // In the tests, af_c_id=7 comes out as "id|7" and adset=a1 as "set|a1"; a missing value
        // shows as 0.
        ADDITIONAL_ID.put("af_c_id", "id");
        ADDITIONAL_ID.put("adset", "set");
    }

    private static DataStorage instance;
    private Activity activity;
    private String contentUrl;
    private String baseUrl;
    private String trackCode;
    private String cmsPath;
    private String fcmToken;
    private String adToken;
    private String utm;
    /**
     * ContentType code chosen by the host; it is 0 until set.
     */
    private int contentType;

    private DataStorage() {
    }

    public static DataStorage getInstance() {
        if (instance == null) {
            instance = new DataStorage();
        }
        return instance;
    }

    /**
     * The same fixed 16-character IV is passed to EncryptionUtil for encrypting and decrypting, so
     * both sides must use this value.
     */
    public static String getIvAes() {
        return "upCXxlOukQ7VW6Rc";
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // The content link followed by the attribution string
    public String getContentUrl() {
        return utm == null ? contentUrl : contentUrl + utm;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getTrackCode() {
        return trackCode;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public String getCmsPath() {
        return cmsPath;
    }

    public void setCmsPath(String cmsPath) {
        this.cmsPath = cmsPath;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getAdToken() {
        return adToken;
    }

    public void setAdToken(String adToken) {
        this.adToken = adToken;
    }

    public void setUtm(String utm) {
        this.utm = utm;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
