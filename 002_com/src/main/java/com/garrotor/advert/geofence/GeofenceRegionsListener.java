package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Gets the regions a LoadRegionsTask or LoadMonitoredRegionsTask read from the database.
 */
interface GeofenceRegionsListener {
	void onRegionsLoaded(List<GeofenceRegion> regions);
}
