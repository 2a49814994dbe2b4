package com.garrotor.advert.location;

import android.location.Location;

/**
 * Receives the location a {@link LocationHandler} found: a sampled fix or a cached one.
 */
interface LocationSourceListener {

    void onLocationUpdated(Location location, boolean hasFix, LocationHandler.LocationHandlerType handlerType);
}
