/*
 * Carries one pending resize request for an AdView. When complete is called with the outcome, it
 * hands the stored callback id, requested bounds and animate flag, plus any available bounds, to
 * AdView.applyResize.
 */
package com.garrotor.advert;

import androidx.annotation.Nullable;

import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.lang.ref.WeakReference;

public class CompletionHandler {

    private final String callbackId;
    /**
     * Weak, so a pending handler does not keep the view alive; once the view is collected,
     * complete does nothing.
     */
    private final WeakReference<AdView> adView;
    private final ResizeBounds resizeBounds;
    private final boolean animate;

    CompletionHandler(String callbackId, AdView adView, ResizeBounds resizeBounds, boolean animate) {
        this.callbackId = callbackId;
        this.adView = new WeakReference<>(adView);
        this.resizeBounds = resizeBounds;
        this.animate = animate;
    }

    public void complete(boolean success, @Nullable ResizeBounds availableResizeBounds) {
        if (adView != null) {
            AdView ad = adView.get();
            if (ad != null) {
                ad.applyResize(this.callbackId, success, availableResizeBounds, this.resizeBounds, this.animate);
            }
        }
    }
}
