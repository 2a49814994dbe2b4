package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

/**
 * Nearest region sorting task
 * 
 */
class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {

	/** caller listener */
	private Listener listener;

	/** list of regions to sort */
	private List<GeofenceRegion> regions;

	/** current location */
	private Location location;

	/** limit results */
	private int limit;

	/**
	 * Callback
	 */
	public interface Listener {

		void onFinished(List<GeofenceRegion> regions);
	}

	/**
	 * Constructor
	 * 
	 * @param regions
	 * @param location
	 * @param limit
	 * @param callback
	 */
	public GeofenceRegionsSortTask(List<GeofenceRegion> regions, Location location, int limit, Listener callback) {
		// The list is sorted on a worker thread, so the caller should not change it until
		// onFinished runs.
		this.regions = regions;
		this.location = location;
		this.limit = limit;
		this.listener = callback;
	}

	/**
	 * Runs on the AsyncTask worker thread; kept as a separate hook so it can be overridden or
	 * called directly.
	 */
	protected List<GeofenceRegion> sortInBackground(Void... params) {
		return new RegionSorter(regions, location).getNearestRegions(limit);
	}

	/**
	 * Runs on the main thread, after doInBackground has finished.
	 */
	protected void deliverResult(List<GeofenceRegion> result) {
		listener.onFinished(result);
	}

	@Override
	protected List<GeofenceRegion> doInBackground(Void... params) {
		return sortInBackground(params);
	}

	@Override
	protected void onPostExecute(List<GeofenceRegion> result) {
		deliverResult(result);
	}
}
