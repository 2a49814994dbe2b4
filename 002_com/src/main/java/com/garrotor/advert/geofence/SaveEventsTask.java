/*
 * Writes the given events to GeofenceDatabase on a background thread through insertEvents, in one
 * transaction. The task returns no result and calls no callback.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

class SaveEventsTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private List<GeofenceEvent> events;

    public SaveEventsTask(Context context, List<GeofenceEvent> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(final String... params) {
        GeofenceDatabase.getInstance(this.context).insertEvents(this.events);
        return null;
    }

}
