package com.garrotor.advert;

import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * Set on an AdView by the host to decide the resize requests (MRAID) of its ad.
 */
public interface AdRequestNewBoundsCallback {

    /**
     * @param bounds            the bounds the ad asks for, in dp
     * @param animation         whether the change is to be animated
     * @param completionHandler to be completed with the decision and the bounds available
     */
    void onAdRequestNewBounds(ResizeBounds bounds, boolean animation, CompletionHandler completionHandler);
}
