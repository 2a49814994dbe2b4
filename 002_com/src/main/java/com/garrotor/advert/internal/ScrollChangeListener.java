/*
 * Turns scroll changes in an AdView's tree into a visibility report for its MRAID controller,
 * routed through a ScrollTask whose execute() passes the view's getVisibility() value.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Reports the view's visibility to the MRAID bridge when it scrolls.
 */
public class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {

    private ScrollTask debouncer;

    public ScrollChangeListener(AdView adView) {
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(adView);

        this.debouncer = new ScrollTask(adView) {
            @Override
            protected void execute() {
                AdView av = viewRef.get();
                if (av == null)
                    return;

                MraidController bridge = av.getMraidBridge();
                if (bridge != null) {
                    // Visibility is read when execute() runs, not when the scroll happened; a
                    // collected view or a missing controller makes the run a no-op.
                    bridge.onVisibilityChanged(av.getVisibility());
                }
            }
        };
    }

    public void onScrollChanged() {
        debouncer.trigger();
    }

}
