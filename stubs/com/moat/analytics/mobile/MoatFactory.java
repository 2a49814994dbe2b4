/*
 * Stand-in for the Moat mobile app analytics SDK, web display part (com.moat.analytics.mobile): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It measures nothing
 * and sends nothing.
 */
package com.moat.analytics.mobile;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Makes trackers for ads shown in the given activity.
 */
public class MoatFactory {
    private final Activity activity;

    private MoatFactory(Activity activity) {
        this.activity = activity;
    }

    public static MoatFactory create(Activity activity) {
        return new MoatFactory(activity);
    }

    public WebAdTracker createWebDisplayTracker(WebView webView) {
        return new WebAdTracker(activity, webView);
    }
}
