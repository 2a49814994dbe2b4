/*
 * Reads every stored region from the database on a background thread and passes the list to the
 * listener on the main thread. A cancelled task skips the listener. No filtering or sorting is
 * applied here.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.util.List;

class LoadRegionsTask extends AsyncTask<String, Void, List<GeofenceRegion>> {
	private Context context;
	private RegionsCallback listener;

	public LoadRegionsTask(Context context, RegionsCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected List<GeofenceRegion> doInBackground(String... unused) {
		return GeofenceDatabaseHelper.getInstance(this.context).getAllRegions();
	}

	@Override
	protected void onPostExecute(List<GeofenceRegion> regions) {
		super.onPostExecute(regions);

		if (isCancelled()) {
			Logger.logDebug("LoadRegionsFromDbTask canceled");
			return;
		}

		this.listener.onRegionsLoaded(regions);
	}
}
