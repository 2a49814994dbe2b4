package com.garrotor.advert.internal;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Debounces a burst of view events (scrolls, layout passes): execute runs on the main thread once
 * the view has seen no new trigger for DELAY_MS.
 */
public abstract class ScrollTask implements Runnable {

    static final long DELAY_MS = 100;

    private final WeakReference<View> viewRef;

    public ScrollTask(View view) {
        viewRef = new WeakReference<View>(view);
    }

    public void trigger() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        view.removeCallbacks(this);
        view.postDelayed(this, DELAY_MS);
    }

    @Override
    public void run() {
        execute();
    }

    protected abstract void execute();
}
