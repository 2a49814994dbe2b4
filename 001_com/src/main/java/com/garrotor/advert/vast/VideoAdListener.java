/*
 * Callbacks that report when an ad is ready, when it fails with a code, when the video errors,
 * when no ad is returned and when the ad is closed.
 */
package com.garrotor.advert.vast;

public interface VideoAdListener {

    void onAdReady();

    void onAdFailed(int errorCode);

    void onVideoError();

    void onNoAdReturned();

    void onAdClosed();
}
