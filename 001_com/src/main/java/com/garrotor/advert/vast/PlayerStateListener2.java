package com.garrotor.advert.vast;

/**
 * Receives player state changes as plain ints, and the loaded video ad.
 */
public interface PlayerStateListener2 {
    void onStateChanged(int state);
    void onVideoAd(VideoAd adData);
}
