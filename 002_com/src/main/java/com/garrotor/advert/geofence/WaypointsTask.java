/*
 * Fetches geofence regions and beacons for a location: WaypointsPayload builds the request,
 * HttpRequestRunner sends it to the waypoints endpoint, and the JSON body is stream-parsed into
 * GeofenceRegion and BeaconRegion objects. Runner callbacks, I/O and parsing all report failure
 * through the single error field. When it stays null and the task is not cancelled, the parsed
 * list replaces the geofences in GeofenceDatabase. onPostExecute then tells the WaypointsCallback
 * of failure or success on the main thread, and says nothing if cancelled.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.HttpClientFactory;
import com.garrotor.advert.internal.HttpRequestRunner;
import com.garrotor.advert.internal.json.JsonFormatException;
import com.garrotor.advert.internal.json.JsonStreamReader;
import com.garrotor.advert.internal.json.JsonStreamToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

class WaypointsTask extends AsyncTask<String, Void, List<Object>> {

	private Context context;
	private Location location;
	private WaypointsCallback listener;
	/**
	 * Each failure overwrites the previous value; whatever is left decides between onFailure and
	 * onSuccess.
	 */
	private Exception error;

	public WaypointsTask(Context context, Location location, WaypointsCallback listener) {
		this.context = context;
		this.location = location;
		this.listener = listener;
	}
	
	private WaypointsPayload newWaypointsPayload() {
		WaypointsPayload payload = new WaypointsPayload();
		payload.init(context, location);
		return payload;
	}

	@Override
	protected List<Object> doInBackground(String... args) {
		List<Object> result = null;
		HttpClient client = HttpClientFactory.createClient();
		HttpUriRequest request = newWaypointsPayload().buildRequest(GEOFENCE_URL, context);

		WaypointsResponseHandler handler = new WaypointsResponseHandler();

		HttpRequestRunner engine = new HttpRequestRunner(handler, request, client);
		try {
			engine.execute();
		} 
		catch (IOException e) {
			error = e;
		}

		// On error or cancellation the result stays null and the database is not touched.
		if (error == null && !isCancelled()) {
			result = handler.getResults();
			//update the db with the region and beacon info
			GeofenceDatabase.getInstance(context).replaceGeofences(result);
		}

		return result;
	}

	private class WaypointsResponseHandler implements HttpRequestRunner.RequestListener {

		private List<Object> results;

		/**
		 * Returns null when onResponse never ran or the body could not be parsed.
		 */
		public List<Object> getResults() {
			return results;
		}

		@Override
		public void onResponse(HttpResponse response, Header header) {
			try {
				InputStream inputStream = response.getEntity().getContent();
				results = parseStream(inputStream);
			} 
			catch (IllegalStateException e) {
				error = e;
			} 
			catch (IOException e) {
				error = e;
			}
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

	/**
	 * The body must be one object; only the first "waypoints" key is parsed, and later ones or
	 * other keys are skipped, so {"status":"ok","waypoints":[...]} yields just the array's
	 * entries.
	 */
	protected List<Object> parseStream(InputStream stream) {
		List<Object> pois = null;
		JsonStreamReader reader = null;

		try {
			reader = new JsonStreamReader(new InputStreamReader(stream, "UTF-8"));
			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals("waypoints") && pois == null) {
					pois = parseWaypointArray(reader);
				}
				else {
					reader.skipValue();
				}
			}

			reader.endObject();
		} 
		catch (IllegalArgumentException e) {
			error = e;
		} 
		catch (IOException e) {
			error = e;
		}
		finally {
			try {
				reader.close();
			} 
			catch (IOException e) {
				//nothing to do if we cant close
			}
		}
		
		// A missing key, or a failure part way through the array, leaves pois null, and this
		// JsonFormatException replaces any error recorded above.
		if (pois == null) {
			error = new JsonFormatException("missing waypoints array");
		}

		return pois;
	}

	private List<Object> parseWaypointArray(JsonStreamReader reader) throws IOException {
		List<Object> pois = new ArrayList<Object>();
		reader.beginArray();
		while (reader.hasNext()) {
			pois.add(parseWaypoint(reader));
		}
		reader.endArray();

		return pois;
	}

	/**
	 * Keys that are absent keep the defaults of null or zero; name and guid also accept a JSON
	 * null and stay null; unknown keys are skipped.
	 */
	private Object parseWaypoint(JsonStreamReader reader) throws IOException {
		String id = null;
		String name = null;
		String guid = null;
		int major = 0;
		int minor = 0;
		double latitude = 0;
		double longitude = 0;
		float radius = 0;
		int segmentId = 0;
		int priority = 0;

		reader.beginObject();

		while (reader.hasNext()) {
			String property = reader.nextName();

			if (property.equals("id")) {
				id = reader.nextString();
			}
			else if (property.equals("name")) {
				if (reader.peek() != JsonStreamToken.NULL) {
					name = reader.nextString();
				}
				else {
					reader.skipValue();
				}
			}
			else if (property.equals("guid")) {
				if (reader.peek() != JsonStreamToken.NULL) {
					guid = reader.nextString();
				}
				else {
					reader.skipValue();
				}
			}
			else if (property.equals("major")) {
				major = reader.nextInt();
			} 
			else if (property.equals("minor")) {
				minor = reader.nextInt();
			} 	
			else if (property.equals("latitude")) {
				latitude = reader.nextDouble();
			} 
			else if (property.equals("longitude")) {
				longitude = reader.nextDouble();
			} 
			else if (property.equals("radius")) {
				// The JSON number is read as a double and narrowed to float.
				radius = (float) reader.nextDouble();
			} 
			else if (property.equals("segment_id")) {
				segmentId = reader.nextInt();
			} 
			else if (property.equals("priority")) {
				priority = reader.nextInt();
			}
			else {
				reader.skipValue();
			}
		}

		reader.endObject();

		// The guid decides the type: {"id":"a","guid":"x","major":1,"minor":2} becomes a
		// BeaconRegion, while an entry with no guid or a null guid becomes a GeofenceRegion and
		// its major and minor are dropped.
		if (guid == null) {
			return new GeofenceRegion(id, name, latitude, longitude, radius, segmentId, priority);
		}
		else {
			return new BeaconRegion(id, name, guid, major, minor, latitude, longitude, radius, segmentId, priority);
		}
	}


	@Override
	protected void onPostExecute(List<Object> regionsAndBeacons) {
		super.onPostExecute(regionsAndBeacons);
		// A cancelled task calls neither listener method.
		if (isCancelled()) {
			AdLog.debug("GetRegionsAndBeaconsTask canceled");
		}
		else if (error != null) {
			AdLog.debug("GetRegionsAndBeaconsTask failed", error);
			listener.onFailure(error);
		}
		else {
			AdLog.debug("GetRegionsAndBeaconsTask success");
			listener.onSuccess(regionsAndBeacons);
		}
	}

	private static final String GEOFENCE_URL = "https://geo.adserver.example/waypoints";
}
