/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

import java.util.List;

/**
 * Receives place and beacon events; each method does nothing unless overridden.
 */
public class PlaceEventListener {
    public void onVisitStart(Visit visit) {
    }

    public void onVisitEnd(Visit visit) {
    }

    public void onBeaconSighting(BeaconSighting sighting, List<Visit> visits) {
    }
}
