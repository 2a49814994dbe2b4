package com.garrotor.advert;

import android.location.Location;

/**
 * Gets the location a LocationHandler request found, or null when there is none.
 */
public interface LocationGetListener {
	void onLocationRequestFinished(Location location);
}
