/*
 * Reads every stored geofence event from GeofenceDatabase on a background thread, puts them under
 * a "monitorevents" array, and sends them in one request that EventsPayload builds for the events
 * endpoint, run through HttpRequestRunner. The inner listener writes any failure callback into the
 * shared error field, which the same thread reads once execute returns. Stored events are deleted
 * by their keys only when no error was recorded and the task was not cancelled, so a failed upload
 * leaves them for a later run.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.HttpClientFactory;
import com.garrotor.advert.internal.HttpRequestRunner;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostEventsTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	/**
	 * Set either by an IOException from execute or by a listener callback; a non-null value after
	 * execute stops the deletion.
	 */
	private Throwable error;
	
	public PostEventsTask(Context context) {
		this.context = context;
	}
	
	private EventsPayload newEventPayload(String eventJson) {
		EventsPayload payload = new EventsPayload();
		// The payload gets the context and the serialized events before buildRequest is called on
		// it.
		payload.init(context, eventJson);
		return payload;
	}
	
	@Override
	protected Void doInBackground(Void... args) {

		// Keys are the database ids used for deletion later; the values become the array entries
		// in the map's iteration order.
		LinkedHashMap<Integer, JSONObject> events = GeofenceDatabase.getInstance(context).getEventsAsJson();
		
		// An empty table sends no request and deletes nothing.
		if (events.size() == 0) {
			AdLog.debug("PostEventsTask - nothing to report");
			return null;
		}
		
		JSONObject monitorEventsJson = new JSONObject();
		JSONArray eventsJsonArray = new JSONArray();

		for (Map.Entry<Integer, JSONObject> entry : events.entrySet()) {
			// Each event goes in as a nested JSON object.
			eventsJsonArray.put(entry.getValue());
		}

		try {
			monitorEventsJson.put("monitorevents", eventsJsonArray);
		} catch (JSONException e) {
			//not much we can do here
		}
		
		HttpClient client = HttpClientFactory.createClient();
		HttpUriRequest request = newEventPayload(monitorEventsJson.toString()).buildRequest(EVENTS_URL, context);
		
		EventErrorListener listener = new EventErrorListener();
		
		HttpRequestRunner sender = new HttpRequestRunner(listener, request, client);
		
		try {
			sender.execute();
		} 
		catch (IOException e) {
			error = e;
		}
		
		// A cancelled task also skips deletion, so its events are sent again on a later run.
		if (error != null || isCancelled()) {
			AdLog.debug("PostEventsTask error, reporting events to server failed (" + error + ")");
		}
		else {
			//all is well, delete the events from the db
			Set<Integer> eventIds = events.keySet();
			// Only the ids read at the start are deleted, so events stored while the request was
			// running stay in the table.
			Integer[] idArray = eventIds.toArray(new Integer[eventIds.size()]);
			GeofenceDatabase.getInstance(context).deleteEvents(idArray);
		}
		
		return null;
	}
	
	/**
	 * onResponse ignores the body, so any response that reaches it counts as success; each of the
	 * other three callbacks marks the upload as failed.
	 */
	private class EventErrorListener implements HttpRequestRunner.RequestListener {

		@Override
		public void onResponse(HttpResponse response, Header header) {
			//do nothing
		}

		@Override
		public void onNoContent(Exception exception) {
			error = exception;
		}

		@Override
		public void onInvalidStatus(Exception exception) {
			error = exception;
		}

		@Override
		public void onException(Exception exception) {
			error = exception;
		}
		
	}
	
	private static final String EVENTS_URL = "https://geo.adserver.example/events";
}
