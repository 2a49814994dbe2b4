/*
 * Stand-in for the Moat mobile app analytics SDK, web display part (com.moat.analytics.mobile): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It measures nothing
 * and sends nothing.
 */
package com.moat.analytics.mobile;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

/**
 * Tracks a display ad's WebView; tracking needs both the WebView and the activity showing it.
 */
public class WebAdTracker {
    private final Activity activity;
    private final WebView webView;

    WebAdTracker(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public boolean track() {
        boolean tracking = activity != null && webView != null;
        Log.d("Moat", "web display tracking " + (tracking ? "started" : "refused"));
        return tracking;
    }
}
