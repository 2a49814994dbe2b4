package com.garrotor.advert.internal.webview;

import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

/**
 * The SDK's web view client: hands a renderer crash to its listener instead of letting the app die.
 */
public class BaseWebViewClient extends WebViewClient {
    private final WebViewListener listener;

    public BaseWebViewClient() {
        this(null);
    }

    public BaseWebViewClient(WebViewListener listener) {
        this.listener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (listener == null) {
            return super.onRenderProcessGone(view, detail);
        }
        listener.onRendererCrashed();
        return true;
    }
}
