/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

/**
 * One sighting of a beacon, at the time it was seen.
 */
public class BeaconSighting {
    private final Beacon beacon;
    private final long timeInMillis;

    public BeaconSighting(Beacon beacon, long timeInMillis) {
        this.beacon = beacon;
        this.timeInMillis = timeInMillis;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }
}
