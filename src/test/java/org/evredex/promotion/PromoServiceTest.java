/*
 * Robolectric tests of PromoService driven through PromoExample.start, with a MockWebServer
 * answering the base link and the CRM endpoint. Each case encrypts keys and links JSON and then
 * checks the delegate's answer and what the host started: the launcher per content type and ABI,
 * the failure paths, the attribution string appended to the content link, and the CRM form fields.
 * Static singletons keep state between starts, so the AttributionManager instance is cleared
 * before each test, and Build.SUPPORTED_ABIS is overwritten to steer the CROSSWALK route.
 */
package org.evredex.promotion;

import static org.evredex.promotion.PromoExample.host;
import static org.evredex.promotion.PromoExample.shownUrl;
import static org.evredex.promotion.PromoExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.evredex.promotion.callbacks.PromoDelegate;
import org.evredex.promotion.models.ContentType;
import org.evredex.promotion.models.InitModel;
import org.evredex.promotion.models.MissingParametersException;
import org.evredex.promotion.network.ApiClient;
import org.evredex.promotion.utils.ArmV7AbiChecker;
import org.evredex.promotion.utils.EncryptionUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PromoServiceTest {
    /**
     * Keys JSON with a non-empty AppsFlyer dev key and a Facebook app id; reportsFailures and
     * startsFacebookWithItsKeyOnly pass variants of it.
     */
    private static final String KEYS = "{\"af_key\":\"dev\",\"fb_key\":\"fb-app\"}";
    /**
     * The content link ends in an open query value, so the appended utm can be cut off by this
     * prefix's length.
     */
    private static final String CONTENT = "http://content.test/page?sub=";
    /**
     * With one query parameter, the AppsFlyer stub reports a non-organic install with campaign c1.
     */
    private static final String LINK = "app://open?campaign=c1";

    /**
     * As a JUnit rule, the server is started fresh for each test and shut down afterwards.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    @Before
    public void firstConversion() {
        // Clears the static instance so the next start builds a new AttributionManager rather than
        // reusing one from an earlier start.
        ReflectionHelpers.setStaticField(AttributionManager.class, "instance", null);
    }

    private String links(String more) {
        // Links JSON with content, a base URL on the mock server and track code t1; extra fields
        // such as a crm URL are passed with a leading comma.
        return "{\"content\":\"" + CONTENT + "\",\"base\":\"" + server.url("/base") + "\",\"track\":\"t1\"" + more + "}";
    }

    private Intent open(int type) throws Exception {
        // One empty 200 reply for the fetch of the base link.
        server.enqueue(new MockResponse());
        // Asserts success first, so every open call fails if the flow reports an error.
        assertEquals("content success", start(KEYS, links(""), type, LINK));
        return shadowOf(host).getNextStartedActivity();
    }

    private void abis(String... abis) {
        // Overwritten by reflection; ArmV7AbiChecker reads this list to choose the CROSSWALK
        // route.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    @Test
    public void opensContentByType() throws Exception {
        // EXTERNAL yields a bare ACTION_VIEW intent whose data begins with the content link.
        Intent external = open(ContentType.EXTERNAL);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.getDataString().startsWith(CONTENT));
        assertEquals(ContentActivity.class.getName(), open(ContentType.INTERNAL).getComponent().getClassName());
        Intent tab = open(ContentType.CUSTOMTABS);
        // EXTRA_SESSION is put on every Custom Tabs intent, which tells it apart from a plain VIEW
        // intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(tab.getDataString().startsWith(CONTENT));
        // On armeabi-v7a CROSSWALK opens ContentAlternativeActivity; on x86_64 it gives an intent
        // with no component, a browser VIEW.
        abis("armeabi-v7a");
        assertEquals(ContentAlternativeActivity.class.getName(), open(ContentType.CROSSWALK).getComponent().getClassName());
        abis("x86_64");
        Intent browser = open(ContentType.CROSSWALK);
        assertNull(browser.getComponent());
        assertTrue(browser.getDataString().startsWith(CONTENT));
        // takeRequest returns the earliest recorded request, the first open's fetch of /base.
        assertEquals("/base", server.takeRequest().getPath());
    }

    @Test
    public void reportsFailures() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the flow reports a network error; the saved info is put back so
        // later starts have a network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("network error", start(KEYS, links(""), ContentType.EXTERNAL, LINK));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A links JSON without a track code and with base at the server root ends in content
        // error.
        assertEquals("content error", start(KEYS, "{\"content\":\"" + CONTENT + "\",\"base\":\"" + server.url("/") + "\"}", 0, LINK));
        // Keys without af_key, or with an empty one, also end in content error.
        assertEquals("content error", start("{\"fb_key\":\"x\"}", links(""), 0, LINK));
        assertEquals("content error", start("{\"af_key\":\"\"}", links(""), 0, LINK));
        // A 404 from the base link counts as a content error, and so does a base link that can't
        // be reached once the server is shut down.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("content error", start(KEYS, links(""), 0, LINK));
        server.shutdown();
        assertEquals("content error", start(KEYS, links(""), 0, LINK));
        // The last failing start left no activity started.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Clears attribution state, opens the content internally for the given link, and returns what
     * the WebView loaded after the content prefix, that is, the utm string alone.
     */
    private String utm(String link) throws Exception {
        firstConversion();
        server.enqueue(new MockResponse());
        start(KEYS, links(""), ContentType.INTERNAL, link);
        return shownUrl(shadowOf(host).getNextStartedActivity()).substring(CONTENT.length());
    }

    @Test
    public void contentCarriesAttributionString() throws Exception {
        // Traced: "c 1" becomes c_1; af_c_id=7 is labelled id|7; media_source fb has no
        // af_channel, so it gets |0; of adset and adgroup the first present one, adset=a1, is
        // taken with its label set.
        assertEquals("cmp:c_1|id|7_src:fb|0_ad:set|a1", utm("app://open?campaign=c%201&af_c_id=7&media_source=fb&adset=a1&adgroup=g1"));
        // Missing values become 0: no af_c_id gives c_1|0, no media_source or af_channel gives
        // src:0|0, and adgroup=g1 alone is taken with no label.
        assertEquals("cmp:c_1|0_src:0|0_ad:g1|0", utm("app://open?campaign=c 1&adgroup=g1"));
        // The second AppsFlyer log entry is a trackEvent line, whose event name begins with
        // "info".
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(1).msg.startsWith("event info"));
    }

    @Test
    public void registersWithCrm() throws Exception {
        // The first reply answers the base link and the second answers the CRM POST with success,
        // which the flow logs under the tag "CRM Success".
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        start(KEYS, links(",\"crm\":\"" + server.url("/crm") + "\""), 0, "app://open?media_source=fb");
        // Drops the base-link request so that the next takeRequest returns the CRM POST.
        server.takeRequest();
        // Pumps until the success log appears, for up to about 5 seconds.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("CRM Success").isEmpty(); i++) {
            PromoExample.pump();
        }
        RecordedRequest crm = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /crm HTTP/1.1", crm.getRequestLine());
        Map<String, String> form = new HashMap<>();
        // Reads each multipart field as a name and value: the header line carrying name="…", any
        // further headers, a blank line, then the value up to the next CRLF.
        Matcher part = Pattern.compile("name=\"(\\w+)\"\r\n.*?\r\n\r\n(.*?)\r\n", Pattern.DOTALL).matcher(crm.getBody().readUtf8());
        while (part.find()) {
            form.put(part.group(1), part.group(2));
        }
        // Each field must equal what the stubbed SDKs hand out; track_code comes from the links
        // JSON and pid from media_source=fb in the deep link.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), form.get("app_token"));
        assertEquals(host.getPackageName(), form.get("app_name"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(host), form.get("app_uuid"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(host).getId(), form.get("app_gaid"));
        assertEquals("t1", form.get("track_code"));
        assertEquals(Locale.getDefault().toString(), form.get("locale"));
        assertEquals("fb", form.get("pid"));
        // Exactly one success log, so the CRM form went out only once for this start.
        assertEquals(1, ShadowLog.getLogsForTag("CRM Success").size());
        // no advertising id (no Play services): the form still goes out
        server.enqueue(new MockResponse());
        // Called directly with a null fifth argument; the check is only that the form still
        // carries an app_gaid part.
        ApiClient.getInstance().sendCmsRequest(server.url("/crm").toString(), "u", "n", "t", null, "t1", "en", "fb");
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("name=\"app_gaid\""));
    }

    @Test
    public void alternativeActivityShowsContent() throws Exception {
        abis("armeabi-v7a");
        // The CROSSWALK activity does load the content link in its WebView, not just get started.
        assertTrue(shownUrl(open(ContentType.CROSSWALK)).startsWith(CONTENT));
    }

    @Test
    public void startsFacebookWithItsKeyOnly() throws Exception {
        // Clears the stub's stored id, so any id found later must have been set by the flow.
        FacebookSdk.setApplicationId(null);
        server.enqueue(new MockResponse());
        start("{\"af_key\":\"dev\",\"fb_key\":\"\"}", links(""), 0, LINK);
        // An empty fb_key leaves the Facebook id unset; the full KEYS in the next start set it to
        // fb-app.
        assertNull(FacebookSdk.getApplicationId());
        open(ContentType.EXTERNAL);
        assertEquals("fb-app", FacebookSdk.getApplicationId());
    }

    @Test
    public void builderNeedsEveryPart() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PromoDelegate delegate = new PromoDelegate() {
            public void onContentSuccess() { }
            public void onContentError() { }
            public void onNetworkError() { }
        };
        // Each builder leaves out one of keys, links, activity or delegate, and build() must throw
        // for each; content type is never set, so it is not required.
        assertThrows(MissingParametersException.class, () -> new InitModel.Builder().setLinks("l").setActivity(activity).setDelegate(delegate).build());
        assertThrows(MissingParametersException.class, () -> new InitModel.Builder().setKeys("k").setActivity(activity).setDelegate(delegate).build());
        assertThrows(MissingParametersException.class, () -> new InitModel.Builder().setKeys("k").setLinks("l").setDelegate(delegate).build());
        assertThrows(MissingParametersException.class, () -> new InitModel.Builder().setKeys("k").setLinks("l").setActivity(activity).build());
    }

    @Test
    public void decryptReadsWhatEncryptWrites() throws Exception {
        // Writes KEY as a bracketed list of character codes, "[n, n, ...]"; decrypt takes the key
        // in this form while encrypt takes the plain string.
        StringBuilder byteList = new StringBuilder();
        for (char c : PromoExample.KEY.toCharArray()) {
            byteList.append(byteList.length() == 0 ? "[" : ", ").append((int) c);
        }
        // The ü checks that non-ASCII text survives the round trip.
        String encrypted = EncryptionUtil.encrypt(DataStorage.getIvAes(), PromoExample.KEY, "{\"a\":\"ü\"}");
        assertEquals("{\"a\":\"ü\"}", EncryptionUtil.decrypt(DataStorage.getIvAes(), byteList + "]", encrypted));
    }

    @Test
    public void firstKnownAbiDecides() {
        // The first ABI the checker knows decides: mips is skipped, so armeabi-v7a gives true;
        // arm64-v8a ahead of armeabi-v7a gives false; a list with only mips gives false.
        abis("mips", "armeabi-v7a", "x86");
        assertTrue(ArmV7AbiChecker.isArmV7Abi());
        abis("arm64-v8a", "armeabi-v7a");
        assertFalse(ArmV7AbiChecker.isArmV7Abi());
        abis("mips");
        assertFalse(ArmV7AbiChecker.isArmV7Abi());
    }
}
