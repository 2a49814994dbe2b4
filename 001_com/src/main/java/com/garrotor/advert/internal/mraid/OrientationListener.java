package com.garrotor.advert.internal.mraid;

/**
 * Told when the creative sets new orientation properties.
 */
public interface OrientationListener {
    void onOrientationPropertiesChanged(OrientationProperties properties);
}
