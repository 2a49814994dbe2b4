/*
 * Runnable that detaches the given view from its parent when it runs.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewRemover implements Runnable{

    private final View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        ViewParent viewParent = view.getParent();
        // A view with no parent, or whose parent is not a ViewGroup, is left as is, so running
        // again does nothing.
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup)viewParent).removeView(view);
        }
    }
}
