package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Receives the regions a database task loaded, on the main thread.
 */
interface RegionsCallback {
    void onRegionsLoaded(List<GeofenceRegion> regions);
}
