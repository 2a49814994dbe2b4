package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Holds the host's AdClickedListener for a view outside the AdView (an expanded ad); the AdView
 * hands it every new listener.
 */
public interface AdClickedListenerAware {
    void setAdClickedListener(AdClickedListener listener);
}
