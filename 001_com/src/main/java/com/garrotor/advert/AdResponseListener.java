package com.garrotor.advert;

/**
 * Handles video ad response
 */

public interface AdResponseListener {
    /**
     * Receives a VideoAdConfig, whose videoAd is null unless it was set.
     */
    void onAdResponse(VideoAdConfig adConfig);
}
