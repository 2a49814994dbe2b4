/*
 * Loads every stored region from GeofenceDatabase on a background thread. It then passes the list
 * to the listener on the main thread, unless the task was cancelled. Parameters passed to execute
 * are ignored.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;

import java.util.List;

class LoadRegionsTask extends AsyncTask<String, Void, List<GeofenceRegion>> {

    private Context context;
    private GeofenceRegionsListener listener;

    public LoadRegionsTask(Context context, GeofenceRegionsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<GeofenceRegion> doInBackground(final String... params) {
        return GeofenceDatabase.getInstance(this.context).getAllRegions();
    }

    @Override
    protected void onPostExecute(final List<GeofenceRegion> regions) {
        super.onPostExecute(regions);

        // A cancelled task never reaches the listener.
        if (this.isCancelled()) {
            AdLog.debug("LoadRegionsFromDbTask canceled");
            return;
        }

        this.listener.onRegionsLoaded(regions);
    }
}
