package com.garrotor.advert.geofence;

/**
 * Gets the outcome of one GeofenceRequester request: done, or failed with its cause.
 */
interface GeofenceRequestCallback {
	void onRequestDone(GeofenceRequester.RequestType type);
	void onRequestFailed(GeofenceRequester.RequestType type, Exception exception);
}
