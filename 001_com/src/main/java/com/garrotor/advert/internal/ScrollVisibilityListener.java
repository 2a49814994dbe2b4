/*
 * Forwards every scroll change in the view tree to a ScrollTask, whose execute() passes the ad
 * view's current visibility to the view's MRAID controller.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class ScrollVisibilityListener implements ViewTreeObserver.OnScrollChangedListener{

    private final ScrollTask scrollTask;

    public ScrollVisibilityListener(final AdView view) {

        // execute() reads the view through this weak reference and returns early once the view has
        // been collected.
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(view);

        this.scrollTask = new ScrollTask(view) {
            @Override
            protected void execute() {
                AdView v = viewRef.get();
                if (v == null)
                    return;
                MraidController mc = v.getMraidBridge();
                if (mc != null) {
                    mc.onVisibilityChanged(v.getVisibility());
                }
            }
        };
    }

    @Override
    public void onScrollChanged() {
        scrollTask.trigger();
    }
}
