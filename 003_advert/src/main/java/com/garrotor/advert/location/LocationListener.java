package com.garrotor.advert.location;

import android.location.Location;

/**
 * Receives each location {@link LocationProxy} stores or reports as newer than the stored one.
 */
interface LocationListener {

    void onLocationUpdated(Location location);
}
