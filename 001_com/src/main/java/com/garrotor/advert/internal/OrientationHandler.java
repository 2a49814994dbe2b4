package com.garrotor.advert.internal;

/**
 * Applies the orientation an ad activity asks for; AdActivity calls it once its delegate is created.
 */
public interface OrientationHandler {
    void applyOrientation();
}
