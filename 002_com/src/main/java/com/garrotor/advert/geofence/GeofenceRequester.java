/*
 * Sends one geofence request at a time to Google Play services: add a list, remove a list by
 * request id, or remove all. Each request method stores the type, geofences and callback and
 * connects a newly built GoogleApiClient. onConnected sends the stored request, and onResult
 * reports the Status to the callback and disconnects. An empty list, or a request while another is
 * in progress, fails at once through onRequestFailed.
 */
package com.garrotor.advert.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

class GeofenceRequester implements 
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> { 
	/*
	 * Tracks whether the client is in the process of adding or removing geofences. Since
	 * only one add/remove operation can occur at a time, this variable guarantees that a client
	 * can't make concurrent add/remove calls.
	 */
	private boolean inProgress;

	private Context context;

	private GoogleApiClient client;
	/**
	 * These describe the one pending request; each accepted request overwrites them, and
	 * executeRequest and handleStatus read them.
	 */
	private RequestType requestType;
	private List<Geofence> geofences;
	/**
	 * Nulled after its single report, so a later result or connection failure for the same request
	 * is not reported again.
	 */
	private GeofenceRequestCallback callback;

	public GeofenceRequester(Context context) {
		client = null;
		geofences = null;
		callback = null;
		inProgress = false;
		this.context = context;
	}

	/*
	 * Return a GoogleApiClient object to connect to Google Play Services.
	 * onConnected(Bundle) is called once the client connected, and the pending
	 * request is then sent to Location Services.
	 */
	private GoogleApiClient buildClient() {
		// Reused while a request runs; finishRequest and onConnectionFailed drop it, so the next
		// request builds a fresh client.
		if (client == null) {
			client = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		return client;
	}

	public void addGeofences(List<Geofence> geofences, 
			GeofenceRequestCallback callback) {
		// Rejections call the callback synchronously, before this method returns, and leave the
		// stored state untouched.
		if (geofences == null || geofences.size() == 0) {
			callback.onRequestFailed(RequestType.ADD_LIST, 
					new IllegalArgumentException("list of geofences is empty"));
		} else if (!inProgress) {
			inProgress = true;
			requestType = RequestType.ADD_LIST;
			this.geofences = geofences;
			this.callback = callback;
			connect();
		} else {
			callback.onRequestFailed(RequestType.ADD_LIST, 
					new IllegalStateException("request operation already in progress"));
		}
	}

	public void removeGeofences(List<Geofence> geofences, 
			GeofenceRequestCallback callback) {
		if (geofences == null || geofences.size() == 0) {
			callback.onRequestFailed(RequestType.REMOVE_LIST,  
					new IllegalArgumentException("list of geofences is empty"));
		} else if (!inProgress) {
			inProgress = true;
			requestType = RequestType.REMOVE_LIST;
			this.geofences = geofences;
			this.callback = callback;
			connect();
		} else {
			callback.onRequestFailed(RequestType.REMOVE_LIST,  
					new IllegalStateException("request operation already in progress"));
		}
	}

	/**
	 * No list is needed: removal is keyed by the transition PendingIntent, which covers every
	 * geofence added with it.
	 */
	public void removeAllGeofences(GeofenceRequestCallback callback) {
		if (!inProgress) {
			inProgress = true;
			requestType = RequestType.REMOVE_ALL;
			geofences = null;
			this.callback = callback;
			connect();
		} else {
			callback.onRequestFailed(RequestType.REMOVE_ALL,  
					new IllegalStateException("request operation already in progress"));
		}
	}

	/*
	 * Connects the client; the request itself is sent from onConnected().
	 */  
	private void connect() {
		buildClient().connect();
	}

	/*
	 * Once connection available, request geofences. Called by onConnected().
	 */
	private void executeRequest() {		
		PendingIntent geoPendingIntent = null;
		switch(requestType) {
		case ADD_LIST: {
			GeofencingRequest geoRequest = new GeofencingRequest.Builder()
					.addGeofences(geofences)
					.build();
			// REMOVE_ALL asks the same GeofenceUtils helper for its PendingIntent.
			geoPendingIntent = GeofenceUtils.getTransitionPendingIntent(context);
			PendingResult<Status> result = LocationServices.GeofencingApi
					.addGeofences(client, geoRequest, geoPendingIntent);
			result.setResultCallback(this);
			break;
		}
		case REMOVE_LIST: {
			// Removal by id needs only the request ids, so each Geofence is reduced to
			// getRequestId.
			List<String> ids = new ArrayList<String>(geofences.size());
			for (Geofence geofence : geofences) {
				ids.add(geofence.getRequestId());
			}
			PendingResult<Status> result = LocationServices.GeofencingApi
					.removeGeofences(client, ids);
			result.setResultCallback(this);
			break;
		}
		case REMOVE_ALL: {
			PendingIntent pendingIntent = GeofenceUtils.getTransitionPendingIntent(context);
			PendingResult<Status> result = LocationServices.GeofencingApi.
					removeGeofences(client, pendingIntent);
			result.setResultCallback(this);
			break;
		}
		}
	}

	/**
	 * Any code other than SUCCESS becomes an IllegalStateException naming the code; either way the
	 * request is finished afterwards.
	 */
	public void handleStatus(Status status) {
		int statusCode = status.getStatus().getStatusCode();
		if (statusCode == GeofenceStatusCodes.SUCCESS) {
			if (callback != null) {
				callback.onRequestDone(requestType);
				callback = null;
			}
		} else {
			if (callback != null) {
				callback.onRequestFailed(requestType, 
						new IllegalStateException("request operation failed, status code:" + statusCode));
				callback = null;
			}
		}
		finishRequest();
	}
	
	/**
	 * Runs after the callback has returned: disconnects, drops the client, and only then clears
	 * inProgress.
	 */
	private void finishRequest() {
		buildClient().disconnect();
		inProgress = false;
		client = null;
		if (requestType == RequestType.REMOVE_ALL) {
			GeofenceUtils.getTransitionPendingIntent(context).cancel();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		executeRequest();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The request was never sent, so state is reset here and the pending callback gets a
		// failure.
		inProgress = false;
		client = null;
		if (callback != null) {
			callback.onRequestFailed(requestType, 
					new IllegalStateException("request operation failed"));
			callback = null;
		}
	}

	@Override
	public void onConnectionSuspended(int i) { }

	@Override
	public void onResult(Status status) {
		handleStatus(status);
	}

	// ---------------------------------------------------------------
	
	public enum RequestType {
		ADD_LIST,
		REMOVE_LIST, 
		REMOVE_ALL
	}
}
