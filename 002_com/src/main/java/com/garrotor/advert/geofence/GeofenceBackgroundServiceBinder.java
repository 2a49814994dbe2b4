package com.garrotor.advert.geofence;

import android.os.Binder;

/**
 * Handed out by GeofenceBackgroundService to a bind in debug mode: runs the query or the dispatch
 * now and reads the ids of the monitored regions.
 */
class GeofenceBackgroundServiceBinder extends Binder {

	private final GeofenceBackgroundService service;

	GeofenceBackgroundServiceBinder(GeofenceBackgroundService service) {
		this.service = service;
	}

	void queryAgain() {
		service.queryAgain();
	}

	void dispatchEvents() {
		service.dispatchEvents();
	}

	String[] getRegionIds() {
		return service.getRegionIds();
	}
}
