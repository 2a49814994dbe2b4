/*
 * Receives WaypointsTask's outcome: the parsed regions and beacons, or an error.
 */
package com.garrotor.advert.geofence;

import java.util.List;

interface WaypointsCallback {
	void onSuccess(List<Object> regionsAndBeacons);
	void onFailure(Exception exception);
}
