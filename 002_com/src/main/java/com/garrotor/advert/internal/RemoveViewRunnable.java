/*
 * Detaches the view from its parent when run; a view with no parent, or with a parent that is not
 * a ViewGroup, is left where it is.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Simple {@link Runnable} to remove a view from its parent.
 */
public class RemoveViewRunnable implements Runnable {
    
    private View view;
    
    public RemoveViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }        
    }
}
