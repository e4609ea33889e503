/*
 * Runs the promotion start-up. init decrypts the caller's keys and links and stores the links in
 * DataStorage. It may start Facebook and the FCM, advertising-ID and CMS chain, then starts
 * AppsFlyer with AttributionManager as its conversion listener. When onUtmReceived delivers the
 * attribution string, the string is stored and the base URL is requested. A 200 reply opens the
 * content URL in the way the content type chooses and reports success to the delegate; any other
 * result reports a content error. All shared state lives in the DataStorage singleton, so init
 * must run first to set the activity.
 */
package org.evredex.promotion;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.evredex.promotion.callbacks.PromoDelegate;
import org.evredex.promotion.callbacks.ServiceCallback;
import org.evredex.promotion.models.ContentType;
import org.evredex.promotion.models.InitModel;
import org.evredex.promotion.network.ApiClient;
import org.evredex.promotion.utils.ArmV7AbiChecker;
import org.evredex.promotion.utils.EncryptionUtil;

public class PromoService implements ServiceCallback {
    /**
     * Set in init and cleared after the first non-null content response, so later onUtmReceived
     * calls send no further request.
     */
    private ApiClient apiClient;
    private PromoDelegate delegate;

    private void requestContent() {
        if (apiClient != null) {
            apiClient.requestData(this::onContentResponse, DataStorage.getInstance().getBaseUrl());
        }
    }

    private void initAppsFlyer(String key) {
        AppsFlyerLib.getInstance().init(key, AttributionManager.getInstance(),
                DataStorage.getInstance().getActivity().getApplication());
        // The listener is attached right after init; startTracking, which comes after it, is what
        // starts the conversion flow.
        AttributionManager.getInstance().setListener(this);
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().startTracking(DataStorage.getInstance().getActivity());
    }

    private void initFacebook(String key) {
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setApplicationId(key);
        // Auto-init stays off while the application id is set and is switched back on just before
        // fullyInitialize.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
    }

    private void openAlternativeActivity() {
        Intent intent = new Intent(DataStorage.getInstance().getActivity(), ContentAlternativeActivity.class);
        DataStorage.getInstance().getActivity().startActivity(intent);
    }

    private void openCustomTab() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent tabs = builder.enableUrlBarHiding().build();
        tabs.launchUrl(DataStorage.getInstance().getActivity(), Uri.parse(DataStorage.getInstance().getContentUrl()));
    }

    private void openExternalBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataStorage.getInstance().getContentUrl()));
        DataStorage.getInstance().getActivity().startActivity(intent);
    }

    private void openInternalContent() {
        Intent intent = new Intent(DataStorage.getInstance().getActivity(), ContentActivity.class);
        DataStorage.getInstance().getActivity().startActivity(intent);
    }

    private void openContentByType() {
        // A value that matches no ContentType constant opens nothing, yet onContentResponse still
        // reports success to the delegate.
        switch (DataStorage.getInstance().getContentType()) {
            case ContentType.CROSSWALK:
                // For CROSSWALK, ARMv7 devices get ContentAlternativeActivity and all other
                // devices get the external browser.
                if (ArmV7AbiChecker.isArmV7Abi()) {
                    openAlternativeActivity();
                } else {
                    openExternalBrowser();
                }
                break;
            case ContentType.CUSTOMTABS:
                openCustomTab();
                break;
            case ContentType.EXTERNAL:
                openExternalBrowser();
                break;
            case ContentType.INTERNAL:
                openInternalContent();
                break;
        }
    }

    @Override
    public void onUtmReceived(String str) {
        DataStorage.getInstance().setUtm(str);
        requestContent();
    }

    public void init(InitModel model) {
        apiClient = ApiClient.getInstance();
        delegate = model.getDelegate();
        DataStorage.getInstance().setActivity(model.getActivity());
        // Without a network nothing is decrypted or started, and the delegate only receives
        // onNetworkError.
        if (apiClient.isNetworkAvailable(DataStorage.getInstance().getActivity())) {
            Map<String, String> keys = decryptParams(model.getKeys());
            Map<String, String> links = decryptParams(model.getLinks());
            startPromo(keys, links, model.getContentType());
        } else {
            delegate.onNetworkError();
        }
    }

    @Override
    public void onError() {
        delegate.onContentError();
    }

    private void onContentResponse(Response response) {
        if (response != null) {
            apiClient = null;
            // Only exactly 200 counts as success; any other status, including other 2xx codes, is
            // reported as a content error.
            if (response.code() == 200) {
                openContentByType();
                delegate.onContentSuccess();
            } else {
                delegate.onContentError();
            }
        } else {
            delegate.onContentError();
        }
    }

    private void fetchAdvertisingId() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The token stays null if the lookup throws; sendCmsRequest then sends an empty
                // app_gaid.
                String token = null;
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(DataStorage.getInstance().getActivity().getApplication());
                    token = idInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                // onPostExecute runs on the main thread. The CMS request is sent only after both
                // the FCM token and the advertising ID step have finished.
                DataStorage.getInstance().setAdToken(token);
                DataStorage storage = DataStorage.getInstance();
                ApiClient.getInstance().sendCmsRequest(storage.getCmsPath(),
                        AppsFlyerLib.getInstance().getAppsFlyerUID(storage.getActivity()),
                        storage.getActivity().getPackageName(), storage.getFcmToken(), storage.getAdToken(),
                        storage.getTrackCode(), Locale.getDefault().toString(),
                        AttributionManager.getInstance().getMediaSource());
            }
        };
        task.execute();
    }

    private void fetchFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(this::onTokenComplete);
    }

    private void startPromo(Map<String, String> keys, Map<String, String> links, int contentType) {
        // content, base, track and af_key are required, while crm and fb_key are optional; if a
        // required entry is missing, no SDK is started.
        if (links.get("content") != null && links.get("base") != null && links.get("track") != null
                && keys.get("af_key") != null) {
            DataStorage.getInstance().setContentUrl(links.get("content"));
            DataStorage.getInstance().setTrackCode(links.get("track"));
            DataStorage.getInstance().setBaseUrl(links.get("base"));
            DataStorage.getInstance().setContentType(contentType);
            // An empty fb_key counts as absent, so Facebook is not initialized.
            if (keys.get("fb_key") != null && !keys.get("fb_key").isEmpty()) {
                initFacebook(keys.get("fb_key"));
            }
            // The CMS chain runs alongside AppsFlyer start-up, so the media source it sends may
            // still be "none" if conversion data has not arrived yet.
            if (links.get("crm") != null) {
                DataStorage.getInstance().setCmsPath(links.get("crm"));
                fetchFcmToken();
            }

            initAppsFlyer(keys.get("af_key"));
        } else {
            delegate.onContentError();
        }
    }

    // Decrypts an encrypted JSON object into a string map; null on failure
    private HashMap<String, String> decryptParams(String param) {
        try {
            // The IV from DataStorage and the fixed key argument go to EncryptionUtil, and the
            // decrypted text must be a JSON object.
            String json = EncryptionUtil.decrypt(DataStorage.getIvAes(),
                    "[80, 87, 69, 82, 87, 72, 116, 69, 76, 122, 114, 71, 105, 55, 66, 115, 83, 114, 87, 69, 48, 75, 111, 106, 56, 109, 118, 56, 65, 79, 121, 115]", param);
            // Gson fills a raw HashMap, so the entries are expected to be JSON strings for the get
            // calls in startPromo.
            return new Gson().fromJson(json, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void onTokenComplete(Task<InstanceIdResult> task) {
        // A failed token task ends the chain quietly: no advertising ID is fetched and no CMS
        // request is sent.
        if (!task.isSuccessful()) {
            return;
        }
        String fcmToken = task.getResult().getToken();
        Log.d("TOKEN:", "received");
        DataStorage.getInstance().setFcmToken(fcmToken);
        fetchAdvertisingId();
    }
}
