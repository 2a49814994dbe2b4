/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

/**
 * Whether the app takes the communications (pushes) sent for its places.
 */
public final class CommunicationManager {
    private static final CommunicationManager INSTANCE = new CommunicationManager();

    private boolean receiving;

    public static CommunicationManager getInstance() {
        return INSTANCE;
    }

    public synchronized void startReceivingCommunications() {
        receiving = true;
    }

    public synchronized void stopReceivingCommunications() {
        receiving = false;
    }
}
