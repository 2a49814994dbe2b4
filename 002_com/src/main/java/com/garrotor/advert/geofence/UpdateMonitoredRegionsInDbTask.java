/*
 * Stores the constructor's region ids as the monitored set in GeofenceDatabase off the main
 * thread, then broadcasts "GEOFENCE_DB_UPDATED" unless the task was cancelled.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;

class UpdateMonitoredRegionsInDbTask extends AsyncTask<String, Void, Void> {
	
	private Context context;
	private String[] regionIds;

	public UpdateMonitoredRegionsInDbTask(Context context, String[] regionIds) {
		this.context = context;
		this.regionIds = regionIds;
	}
	
	@Override
	protected Void doInBackground(String... args) {
		// The varargs argument is ignored; the ids come only from the constructor.
		GeofenceDatabase.getInstance(context).setMonitoredRegions(regionIds);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void errors) {
		super.onPostExecute(errors);
		if (isCancelled()) {
			AdLog.debug("UpdateMonitoredRegionsInDbTask canceled");
			return;
		}
		GeofenceUtils.broadcastAction(context, "GEOFENCE_DB_UPDATED");
	}
}
