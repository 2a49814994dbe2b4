/*
 * Runs GeofenceRegionSorter on a background thread to get the regions nearest the given location
 * for the given limit, then passes the result to the listener from onPostExecute.
 */
package com.garrotor.advert.geofence;

import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {
	
	public interface Listener {
		void onFinished(List<GeofenceRegion> regions);
	}

	private List<GeofenceRegion> regions;
	private Location location;
	private int limit;
	private Listener listener;
	
	public GeofenceRegionsSortTask(List<GeofenceRegion> regions, 
			Location location,
			int limit,
			Listener listener) {
		this.regions = regions;
		this.location = location;
		this.limit = limit;
		this.listener = listener;
	}
	
	@Override
	protected List<GeofenceRegion> doInBackground(Void... params) {
		GeofenceRegionSorter sorter = new GeofenceRegionSorter(regions, location);
		return sorter.getNearestRegions(limit);
	}
	
	@Override
	protected void onPostExecute(List<GeofenceRegion> result) {
		// AsyncTask calls this on the main thread, and not at all if the task was cancelled.
		listener.onFinished(result);
	}
}
