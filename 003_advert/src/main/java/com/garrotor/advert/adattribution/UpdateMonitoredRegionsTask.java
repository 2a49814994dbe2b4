/*
 * Runs the database update on a background thread, then sends the broadcast from the main thread.
 * Receivers therefore read the database only after the write has finished. A cancelled task sends
 * no broadcast, and the id array is passed to the helper unchanged.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

/*
 * Marks the given regions as monitored in the database and, once done,
 * broadcasts a GEOFENCE_DB_UPDATED event.
 */
class UpdateMonitoredRegionsTask extends AsyncTask<String, Void, Void> {
	private Context context;
	private String[] regionIds;

	public UpdateMonitoredRegionsTask(Context context, String[] regionIds) {
		this.context = context;
		this.regionIds = regionIds;
	}

	@Override
	protected Void doInBackground(String... unused) {
		GeofenceDatabaseHelper.getInstance(this.context).updateMonitoredRegions(this.regionIds);
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);

		if (isCancelled()) {
			Logger.logDebug("UpdateMonitoredRegionsInDbTask canceled");
			return;
		}

		SupportServiceUtils.broadcastLocal(this.context, "GEOFENCE_DB_UPDATED");
	}
}
