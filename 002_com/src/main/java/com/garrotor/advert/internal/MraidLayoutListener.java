/*
 * On each global layout pass, triggers a ScrollTask that reads the ad view's visibility and passes
 * it to that view's MRAID controller.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Global layout listener which passes the visibility of the ad view to its MRAID bridge.
 */
public class MraidLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private ScrollTask visibilityTracker;

    public MraidLayoutListener(final AdView adView) {
        // execute holds the view only weakly and does nothing once the view has been collected.
        final WeakReference<AdView> weakAdView = new WeakReference<AdView>(adView);
        visibilityTracker = new ScrollTask(adView) {

            @Override
            protected void execute() {
                // retrieve adView
                AdView v = weakAdView.get();
                if (v == null) {
                    return;
                }

                // get MraidController
                MraidController bridge = v.getMraidBridge();
                // A view without a bridge gets no visibility update.
                if (bridge != null) {
                    bridge.onVisibilityChanged(v.getVisibility());
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        visibilityTracker.trigger();
    }
}
