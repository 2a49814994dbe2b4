/*
 * Turns each global layout pass of an AdView's tree into a position update for its MRAID
 * controller, routed through a ScrollTask whose execute() calls updatePosition().
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Notifies the MRAID bridge when the view has moved or resized since the last layout pass.
 */
public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private ScrollTask debouncer;

    public LayoutChangeListener(AdView adView) {
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(adView);
        this.debouncer = new ScrollTask(adView) {
            @Override protected void execute() {
                // The view is reached only through the weak reference; if it has been collected or
                // has no controller, the run does nothing.
                AdView av = viewRef.get();
                if (av == null)
                    return;

                MraidController bridge = av.getMraidBridge();
                if (bridge != null) {
                    bridge.updatePosition();
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        debouncer.trigger();
    }

}
