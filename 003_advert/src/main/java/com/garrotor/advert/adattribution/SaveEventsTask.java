/*
 * Inserts the given geofence events into the database on a background thread. Nothing happens on
 * completion and no result is reported back.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

class SaveEventsTask extends AsyncTask<String, Void, Void> {
	private Context context;
	private List<GeofenceEvent> regions;

	public SaveEventsTask(Context context, List<GeofenceEvent> events) {
		this.context = context;
		this.regions = events;
	}

	@Override
	protected Void doInBackground(String... unused) {
		GeofenceDatabaseHelper.getInstance(this.context).insertEvents(this.regions);
		return null;
	}
}
