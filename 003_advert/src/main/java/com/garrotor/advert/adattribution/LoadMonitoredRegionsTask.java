/*
 * Reads the monitored regions from the database on a background thread and passes them to the
 * listener on the main thread. A cancelled task never reaches the listener. The list is handed
 * over exactly as the database helper returns it.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.util.List;

class LoadMonitoredRegionsTask extends AsyncTask<String, Void, List<GeofenceRegion>> {
	private Context context;
	private RegionsCallback listener;

	public LoadMonitoredRegionsTask(Context context, RegionsCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected List<GeofenceRegion> doInBackground(String... unused) {
		return GeofenceDatabaseHelper.getInstance(this.context).getMonitoredRegions();
	}

	@Override
	protected void onPostExecute(List<GeofenceRegion> regions) {
		super.onPostExecute(regions);

		if (isCancelled()) {
			Logger.logDebug("LoadMonitoredRegionsFromDbTask canceled");
			return;
		}

		this.listener.onRegionsLoaded(regions);
	}
}
