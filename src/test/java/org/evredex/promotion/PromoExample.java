/*
 * Drives the library the way a host app would, under Robolectric. start encrypts the keys and
 * links JSON with the fixed IV and KEY, builds an InitModel around an activity launched by the
 * given deep link, calls PromoService.init and pumps the main looper until the delegate answers.
 * The run test reads its inputs from system properties, then prints which activity or URL was
 * opened. shownUrl builds that activity and reads back what its WebView loaded. PromoServiceTest
 * reuses start, host and shownUrl, so host always refers to the activity from the latest start.
 */
package org.evredex.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.evredex.promotion.callbacks.PromoDelegate;
import org.evredex.promotion.models.InitModel;
import org.evredex.promotion.utils.EncryptionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host app's part, run under Robolectric:
// mvn -q test -Dtest=PromoExample -Dkeys='{...}' -Dlinks='{...}' -Dtype=N -Dlink='app://open?...'
@RunWith(RobolectricTestRunner.class)
public class PromoExample {
    // The 32 characters of the key that PromoService decrypts with, as a host's build holds them
    static final String KEY = "PWERWHtELzrGi7BsSrWE0Koj8mv8AOys";
    /**
     * Activity from the latest start; callers inspect what it started through shadowOf(host).
     */
    static Activity host;

    // Launches a host activity with the link, starts the promotion and returns the delegate's answer
    static String start(String keys, String links, int type, String link) throws Exception {
        // The deep link becomes the activity's intent data, which the AppsFlyer stub reads as
        // conversion data.
        host = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // One-slot array so the anonymous delegate can store the answer that this method returns.
        String[] answer = new String[1];
        InitModel model = new InitModel.Builder()
                .setKeys(EncryptionUtil.encrypt(DataStorage.getIvAes(), KEY, keys))
                .setLinks(EncryptionUtil.encrypt(DataStorage.getIvAes(), KEY, links))
                .setContentType(type)
                .setActivity(host)
                .setDelegate(new PromoDelegate() {
                    public void onContentSuccess() { answer[0] = "content success"; }
                    public void onContentError() { answer[0] = "content error"; }
                    public void onNetworkError() { answer[0] = "network error"; }
                })
                .build();
        new PromoService().init(model);
        // Up to 100 rounds of 50 ms, about 5 seconds; the answer stays null if no callback fires
        // in that time.
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            pump();
        }
        System.out.println("delegate: " + answer[0]);
        return answer[0];
    }

    static void pump() throws InterruptedException {
        // The sleep gives time to work off the main thread; idle() then runs whatever is queued on
        // Robolectric's paused main looper.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What a content activity started by the intent shows in its WebView
    static String shownUrl(Intent intent) throws Exception {
        // The component of the started intent names the activity class to build, e.g.
        // ContentActivity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity content = Robolectric.buildActivity(type, intent).setup().get();
        ViewGroup root = content.findViewById(android.R.id.content);
        // ContentActivity sets its WebView as the only content view, so child 0 of the content
        // root is that WebView.
        return shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void run() throws Exception {
        start(System.getProperty("keys"), System.getProperty("links"),
                Integer.parseInt(System.getProperty("type", "0")), System.getProperty("link", "app://open"));
        // About one more second of pumping, so work queued after the delegate's answer also runs
        // before the check.
        for (int i = 0; i < 20; i++) {
            pump();
        }
        Intent opened = shadowOf(host).getNextStartedActivity();
        System.out.println("opened: " + opened);
        // An intent with a component opens an in-app screen; one without is a VIEW intent whose
        // URL is its data.
        if (opened != null && opened.getComponent() != null) {
            System.out.println("WebView loaded: " + shownUrl(opened));
        } else if (opened != null) {
            System.out.println("url: " + opened.getData());
        }
    }
}
