/*
 * Uploads stored geofence events to the events endpoint and deletes them from the database only
 * after a successful upload. doInBackground loads the events keyed by their row ids, wraps them in
 * one JSON object under "monitorevents" and posts it. The inner handler records any request
 * failure in the shared error field. On error or cancellation the rows stay in place, so a later
 * run sends them again.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostEventsTask extends AsyncTask<Void, Void, Void> {
	private static final String EVENTS_URL = "https://regions.adservice.example/events";

	private Context context;
	private Throwable error;

	public PostEventsTask(Context context) {
		this.context = context;
	}

	/*
	 * Wrap the provided postData into a request for the events endpoint.
	 */
	private GeofencePostEventsRequest buildRequest(String postData) {
		GeofencePostEventsRequest request = new GeofencePostEventsRequest();
		request.setPostData(this.context, postData);

		return request;
	}

	@Override
	protected Void doInBackground(Void... unused) {
		// determine the events to post, along with the ids that will be deleted on success
		LinkedHashMap<Integer, JSONObject> eventsMap = GeofenceDatabaseHelper.getInstance(this.context).getEventsWithMonitoredNames();

		// With no stored events, no request is made at all.
		if (eventsMap.size() == 0) {
			Logger.logDebug("PostEventsTask - nothing to report");
			return null;
		}

		JSONObject eventsJson = new JSONObject();
		JSONArray eventsArray = new JSONArray();
		// The LinkedHashMap keeps the helper's order, so events are posted in the order they were
		// read. Its keys tie each posted event back to its row.
		for (Map.Entry<Integer, JSONObject> event : eventsMap.entrySet()) {
			eventsArray.put(event.getValue());
		}
		try {
			eventsJson.put("monitorevents", eventsArray);
		}
		catch (JSONException e) { }

		// POST to the /events endpoint
		GeofencePostEventsRequest request = buildRequest(eventsJson.toString());

		// initialize URL connection with default params
		HttpURLConnection connection = null;

		try {
			connection = request.buildConnection(AdvAttributionSettings.getServerUrl(this.context, EVENTS_URL), new AdRequestOptions.ConnectionParams(), this.context);
		}
		catch (IOException e) {
			Logger.logDebug("PostEventsTask error: " + e.getMessage());
		}

		PostEventsHandler requestHandler = new PostEventsHandler();
		HttpRequestHelper requestRunner = new HttpRequestHelper(requestHandler, connection);

		try {
			requestRunner.doRequest();
		}
		catch (IOException e) {
			this.error = e;
		}

		// Only the ids that were actually sent are deleted, so events inserted while the upload
		// ran are kept for the next run.
		if (this.error == null && isCancelled() == false) {
			// get the keys of the uploaded events and delete them from the table
			Set<Integer> ids = eventsMap.keySet();
			Integer[] idArr = ids.toArray(new Integer[ids.size()]);

			GeofenceDatabaseHelper.getInstance(this.context).deleteEvents(idArr);
		}
		else {
			Logger.logDebug("PostEventsTask error, reporting events to server failed (" +
					(this.error != null ? this.error.toString() : null) + ")");
		}

		return null;
	}

	/*
	 * Records any request failure so that the events are kept for a later retry.
	 */
	private class PostEventsHandler implements HttpRequestHelper.HttpRequestHandler {
		@Override
		public void onCanceled(Exception error) {
			PostEventsTask.this.error = error;
		}

		@Override
		public void onInvalidRequest(URLConnection connection, Exception error) {
			PostEventsTask.this.error = error;
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception error) {
			PostEventsTask.this.error = error;
		}

		@Override
		public void onResponseSuccessful(URLConnection connection) {
		}
	}
}
