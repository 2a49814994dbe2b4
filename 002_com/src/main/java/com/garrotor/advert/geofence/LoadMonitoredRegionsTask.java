/*
 * Loads the regions flagged as monitored from GeofenceDatabase on a background thread. It then
 * hands the list to the listener on the main thread, unless the task was cancelled. Parameters
 * passed to execute are ignored.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;

import java.util.List;

class LoadMonitoredRegionsTask extends AsyncTask<String, Void, List<GeofenceRegion>> {

    private Context context;
    private GeofenceRegionsListener listener;

    public LoadMonitoredRegionsTask(Context context, GeofenceRegionsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<GeofenceRegion> doInBackground(final String... params) {
        return GeofenceDatabase.getInstance(this.context).getMonitoredRegions();
    }

    @Override
    protected void onPostExecute(final List<GeofenceRegion> regions) {
        super.onPostExecute(regions);

        // A cancelled task never reaches the listener.
        if (this.isCancelled()) {
            AdLog.debug("LoadMonitoredRegionsFromDbTask canceled");
            return;
        }

        this.listener.onRegionsLoaded(regions);
    }
}
