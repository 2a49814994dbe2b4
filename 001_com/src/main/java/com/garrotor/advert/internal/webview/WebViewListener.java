package com.garrotor.advert.internal.webview;

/**
 * Told by a {@link BaseWebViewClient} when the renderer of its web view is gone.
 */
public interface WebViewListener {
    void onRendererCrashed();
}
