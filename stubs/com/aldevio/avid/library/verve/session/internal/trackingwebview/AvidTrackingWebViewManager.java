/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.session.internal.trackingwebview;

import android.webkit.WebView;

/**
 * Drives a session's tracking WebView: loads its empty page and runs the JavaScript resources
 * given to it there.
 */
public class AvidTrackingWebViewManager implements AvidJavaScriptResourceInjector {
    private static final String HTML = "<html><head></head><body></body></html>";

    private final WebView webView;

    public AvidTrackingWebViewManager(WebView webView) {
        this.webView = webView;
    }

    public void loadHTML() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, HTML, "text/html", "UTF-8", null);
    }

    @Override
    public void injectJavaScriptResource(String javaScriptResource) {
        webView.loadUrl("javascript: " + javaScriptResource);
    }
}
