package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Gives the clicks of an ad expanded to a URL to the AdView's AdClickedListener, the one set now
 * or later.
 */
public class ExpandedAdClickHandler implements AdClickedListenerAware {

    private AdClickedListener listener;

    public ExpandedAdClickHandler(AdClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdClickedListener(AdClickedListener listener) {
        this.listener = listener;
    }

    public AdClickedListener getAdClickedListener() {
        return listener;
    }
}
