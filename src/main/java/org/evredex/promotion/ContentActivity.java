/*
 * Builds a WebView as the whole screen and loads the content link, with any attribution string
 * appended, read from the shared DataStorage when the activity is created.
 */
package org.evredex.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the content link in a WebView
public class ContentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(DataStorage.getInstance().getContentUrl());
        setContentView(webView);
    }
}
