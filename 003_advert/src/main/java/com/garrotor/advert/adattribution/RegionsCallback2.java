package com.garrotor.advert.adattribution;

import java.util.List;

interface RegionsCallback2 {
    /**
     * Elements are GeofenceRegion or GeofenceBeacon objects, as built by parseWaypoint().
     */
    void onRegionsLoaded(List<Object> regions);
    void onError(Exception error);
}
