/*
 * Destroys a VideoWebView only once, skipping a view already marked destroyed. Otherwise it clears
 * focus, stops loading and removes the view from a ViewGroup parent before calling destroy.
 */
package com.garrotor.advert.internal.video;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.garrotor.advert.internal.AdLog;

public class VideoWebViewDestroyer implements VideoResumeListener {
    @Override
    public void execute(VideoWebView host) {
        AdLog.debug("Destroying video web view " + host.hashCode());
        if (host.isDestroyed()) {
            AdLog.debug("Video webView already destroyed");
            return;
        }
        host.clearFocus();
        host.stopLoading();

        ViewParent parent = host.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(host);
        }

        host.destroy();
    }
}
