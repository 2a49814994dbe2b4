/*
 * Downloads the waypoints around a location on a background thread and parses each one into a
 * GeofenceRegion or a GeofenceBeacon. It then replaces the stored waypoints in the database and
 * reports to the callback on the main thread. A failure in building the connection, running the
 * request or parsing is written to the shared error field, which the inner handler and
 * parseWaypoints also set. Each later step checks that field, and onPostExecute uses it to choose
 * between onError and onRegionsLoaded.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

class GetRegionsAndBeaconsTask extends AsyncTask<String, Void, List<Object>> {
	/**
	 * Default endpoint. AdvAttributionSettings.getServerUrl receives it together with the context
	 * and returns the URL that is actually used.
	 */
	private static final String WAYPOINTS_URL = "https://regions.adservice.example/waypoints";

	private Context context;
	/**
	 * Written from doInBackground, the response handler and parseWaypoints. A later write replaces
	 * an earlier one, and null means no step has failed so far.
	 */
	private Exception error;
	private Location location;
	private RegionsAndBeaconsCallback callback;

	public GetRegionsAndBeaconsTask(Context context, Location location, RegionsAndBeaconsCallback callback) {
		this.context = context;
		this.location = location;
		this.callback = callback;
	}

	private GeofenceGetRegionsRequest buildRequest() {
		// attach device and location specific info
        GeofenceGetRegionsRequest request = new GeofenceGetRegionsRequest();
        request.attachDeviceAndLocation(this.context, this.location);

        return request;
	}

	@Override
	protected List<Object> doInBackground(String... unused) {
		HttpURLConnection connection = null;
		List<Object> waypoints = null;

		GeofenceGetRegionsRequest request = buildRequest();
		try {
			// On IOException the connection stays null, and the error check below skips the
			// request entirely.
			connection = request.buildConnection(AdvAttributionSettings.getServerUrl(this.context, WAYPOINTS_URL), this.context);
		}
		catch (IOException e) {
			this.error = e;
		}

		RegionsResponseHandler requestHandler = null;
		if (this.error == null) {
			requestHandler = new RegionsResponseHandler();
			HttpRequestHelper requestRunner = new HttpRequestHelper(requestHandler, connection);

			try {
				requestRunner.doRequest();
			}
			catch (IOException e) {
				this.error = e;
			}
		}

		// The handler can set the error through its callbacks even when doRequest returns
		// normally, so the error is checked again here. Only a fully parsed, uncancelled response
		// replaces the stored waypoints.
		if (requestHandler != null && this.error == null && isCancelled() == false) {
			waypoints = requestHandler.getWaypoints();

			// This runs on the background thread before onPostExecute, so the database is already
			// updated when the callback receives the list.
			GeofenceDatabaseHelper.getInstance(this.context).replaceAll(waypoints);
		}

		return waypoints;
	}

	/**
	 * Routes each request outcome into the outer task. Failures go to the shared error field, and
	 * success parses the body into waypoints, which stay null if anything fails.
	 */
	private class RegionsResponseHandler implements HttpRequestHelper.HttpRequestHandler {
		private List<Object> waypoints;

		public List<Object> getWaypoints() { return this.waypoints; }

		@Override
		public void onCanceled(Exception error) {
			GetRegionsAndBeaconsTask.this.error = error;
		}

		@Override
		public void onInvalidRequest(URLConnection connection, Exception error) {
			GetRegionsAndBeaconsTask.this.error = error;
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception error) {
			GetRegionsAndBeaconsTask.this.error = error;
		}

		@Override
		public void onResponseSuccessful(URLConnection connection) {
			try {
				// JsonReader throws IllegalStateException when a token has the wrong type, for
				// example an array where an object is expected. parseWaypoints does not catch
				// that, so it is caught here.
				this.waypoints = parseWaypoints(connection.getInputStream());
			}
			catch (IllegalStateException e) {
				GetRegionsAndBeaconsTask.this.error = e;
			}
			catch (IOException e) {
				GetRegionsAndBeaconsTask.this.error = e;
			}
		}
	}

	// reads the "waypoints" array of the response; sets the error if it is missing
	protected List<Object> parseWaypoints(InputStream responseStream)  {
		JsonReader reader = null;
		List<Object> regions = null;

		try {
			reader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("waypoints") && regions == null) {
					regions = parseWaypointList(reader);
				}
				else {
					reader.skipValue();
				}
			}

			reader.endObject();
		}
		catch (IllegalArgumentException e) {
			this.error = e;
		}
		catch (IOException e) {
			this.error = e;
		}
		finally {
			// Errors while closing are ignored so they cannot replace the parse result or error.
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) { }
		}

		// regions is assigned only after the whole array parses, so this line is also reached
		// after an exception partway through the list. The earlier error is then replaced by this
		// one.
		if (regions == null)
			this.error = new MalformedJsonException("missing waypoints array");
		return regions;
	}

	private List<Object> parseWaypointList(JsonReader reader) throws IOException {
		List<Object> regions = new ArrayList<Object>();

		reader.beginArray();
		while(reader.hasNext()) {
			regions.add(parseWaypoint(reader));
		}
		reader.endArray();

		return regions;
	}

	/**
	 * Fields that are absent keep their defaults: coordinates 0 and radius 0.0f, so a region
	 * without a radius fails validation. JSON null values for name or guid fall through to
	 * skipValue and leave the field null. Unknown fields are skipped.
	 */
	private Object parseWaypoint(JsonReader reader) throws IOException {
		String id = null;
		String name = null;
		String guid = null;
		int major = 0;
		int minor = 0;
		double latitude = 0d;
		double longitude = 0d;
		float radius = 0.0f;
		int segment = 0;
		int priority = 0;

		reader.beginObject();
		while (reader.hasNext()) {
			String field = reader.nextName();
			if (field.equals("id")) {
				id = reader.nextString();
			}
			else if (field.equals("name") && reader.peek() != JsonToken.NULL){
				name = reader.nextString();
			}
			else if (field.equals("guid") && reader.peek() != JsonToken.NULL){
				guid = reader.nextString();
			}
			else if (field.equals("major")) {
				major = reader.nextInt();
			}
			else if (field.equals("minor")) {
				minor = reader.nextInt();
			}
			else if (field.equals("latitude")) {
				latitude = reader.nextDouble();
			}
			else if (field.equals("longitude")) {
				longitude = reader.nextDouble();
			}
			else if (field.equals("radius")) {
				radius = (float)reader.nextDouble();
			}
			else if (field.equals("segment_id")) {
				segment = reader.nextInt();
			}
			else if (field.equals("priority")) {
				priority = reader.nextInt();
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// Any non-null guid makes the waypoint a beacon with major and minor; otherwise it becomes
		// a region, and major and minor are discarded.
		return guid != null ?
				new GeofenceBeacon(id, name, guid, major, minor, latitude, longitude, radius, segment, priority) :
				new GeofenceRegion(id, name, latitude, longitude, radius, segment, priority);
	}

	@Override
	protected void onPostExecute(List<Object> waypoints) {
		super.onPostExecute(waypoints);

		if (isCancelled()) {
			Logger.logDebug("GetRegionsAndBeaconsTask canceled");
			return;
		}

		// For an uncancelled task exactly one callback method runs. The list is passed on as
		// parsed and is empty when the server returns an empty array.
		if (this.error != null) {
			Logger.logDebug("GetRegionsAndBeaconsTask failed", this.error);
			this.callback.onError(this.error);
		}
		else {
			Logger.logDebug("GetRegionsAndBeaconsTask success");
			this.callback.onRegionsLoaded(waypoints);
		}
	}
}
