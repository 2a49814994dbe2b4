/*
 * Receives a waypoint download's result: mixed regions and beacons, or the failure.
 */
package com.garrotor.advert.adattribution;

import java.util.List;

interface RegionsAndBeaconsCallback {
    void onRegionsLoaded(List<Object> regions);
    void onError(Exception error);
}
