package com.garrotor.advert.vast;

/**
 * Receives the result of a VAST request: the loaded video ad, or an int error code (0 for no ad).
 */
public interface VastRequestListener {
    void onAdFailed(int errorCode);
    void onAdLoaded(VideoAd adData);
}
