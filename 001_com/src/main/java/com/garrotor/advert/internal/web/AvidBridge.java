package com.garrotor.advert.internal.web;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Link between an ad web view and the viewability measurement of its host view.
 */
public interface AvidBridge {

    /**
     * Implemented by the view hosting the ad.
     */
    interface Listener {
        /**
         * @return the views laid over the ad on purpose (close buttons, padding), which do not
         * count as hiding it
         */
        List<WeakReference<View>> onRequireFriendlyViews();
    }
}
