package com.garrotor.advert.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView engine's part in the example run: a page given to a web view "loads" and reports its
 * end to the view's client, as the engine does on a device.
 */
@Implements(WebView.class)
public class ExampleWebViewEngine extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageFinished(webView, baseUrl);
            }
        });
    }
}
