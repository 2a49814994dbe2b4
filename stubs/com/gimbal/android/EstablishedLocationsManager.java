/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

/**
 * Learning of the places where the device stays often; on or off.
 */
public final class EstablishedLocationsManager {
    private static final EstablishedLocationsManager INSTANCE = new EstablishedLocationsManager();

    private boolean monitoring;

    public static EstablishedLocationsManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isMonitoring() {
        return monitoring;
    }

    /**
     * Does nothing until an API key is set.
     */
    public synchronized void startMonitoring() {
        if (Gimbal.isStarted()) {
            monitoring = true;
        }
    }

    public synchronized void stopMonitoring() {
        monitoring = false;
    }
}
