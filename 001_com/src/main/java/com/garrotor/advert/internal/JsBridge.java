/*
 * Exposes four @JavascriptInterface entry points to page JavaScript and forwards each one, with
 * its arguments unchanged, to a BridgeListener. With a null listener every call does nothing.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface that forwards calls to a {@link BridgeListener}.
 */
public class JsBridge {
    private final BridgeListener listener;

    public JsBridge(BridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onImageSizeKnown(String imgRectInJson) {
        if (listener != null) {
            listener.onImageSize(imgRectInJson);
        }
    }

    @JavascriptInterface
    public void onAnimationTick(int widthPx, int heightPx) {
        if (listener != null) {
            listener.onTick(widthPx, heightPx);
        }
    }

    @JavascriptInterface
    public void onResized() {
        if (listener != null) {
            listener.onResize();
        }
    }

    @JavascriptInterface
    public void onAnimationEnd(){
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }


    /**
     * Implementations are called on whatever thread WebView uses for JavaScript interface calls,
     * which is not the UI thread.
     */
    public interface BridgeListener {
        void onImageSize(String imgRectInJson);
        void onTick(int widthPx, int heightPx);
        void onResize();
        void onAnimationEnd();
    }
}
