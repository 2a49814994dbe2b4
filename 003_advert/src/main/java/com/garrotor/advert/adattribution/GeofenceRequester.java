/*
 * Adds a list of geofences, removes a list, or removes all of them through the Play services
 * GeofencingApi, one request at a time. Each public call records the request type, geofences and
 * callback, sets inProgress and connects a lazily built GoogleApiClient. onConnected issues the
 * request. onResult hands the Status to handleStatus, which reports once to the callback, and
 * finish then disconnects and drops the client. A connection failure also clears the state and
 * reports failure. A call made while a request is still running fails at once through its own
 * callback.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes geofences through Google Play services
 *
 */
class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

	/** Request types */
	public enum RequestType{
		ADD_LIST,
		REMOVE_LIST,
		REMOVE_ALL
	}
	
	/** Google API client */
	private GoogleApiClient googleApiClient = null;

	/** Application context */
	private Context context;

	/** Type of request */
	private RequestType requestType;
	
	/** list of geofences */
	private List<Geofence> geofences = null;
	
	/** Request callback listener */
	private RequestCallback callback = null;
	
	/** flag indicating request operation is in progress */
	private boolean inProgress = false;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public GeofenceRequester(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Get Google API client 
	 * 
	 * @return
	 */
	private GoogleApiClient getApiClient() {
		// Registers this object for connection and result callbacks; because finish and
		// onConnectionFailed set the field to null, each request builds a fresh client.
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		return googleApiClient;
	}
	
	/**
	 * Add geofences
	 * 
	 * @param geofences
	 * @param callback
	 */
	public void addGeofences(List<Geofence> geofences, RequestCallback callback) {
		
		// A null or empty list fails immediately without changing any state; callback is invoked
		// directly here, so it must not be null.
		if (geofences != null && geofences.size() != 0) {
			if (!inProgress) {
				// Set before connecting so that any call arriving before the result is rejected
				// with IllegalStateException.
				inProgress = true;
				requestType = RequestType.ADD_LIST;
				this.geofences = geofences;
				this.callback = callback;
				connect();
			} else {
				// Only the rejected caller is told; the stored callback of the running request is
				// left untouched.
				callback.onFailure(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
			}
		} else {
			callback.onFailure(RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));
		}
		
	}
	
	/**
	 * Remove list of geofences
	 * 
	 * @param geofences
	 * @param callback
	 */
	public void removeGeofences(List<Geofence> geofences, RequestCallback callback) {
		
		if (geofences != null && geofences.size() != 0) {
			if (!inProgress) {
				inProgress = true;
				requestType = RequestType.REMOVE_LIST;
				this.geofences = geofences;
				this.callback = callback;
				connect();
			} else {
				callback.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
			}
		} else {
			callback.onFailure(RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));
		}
		
	}
	
	/**
	 * Remove all geofences
	 * 
	 * @param callback
	 */
	public void removeAllGeofences(RequestCallback callback) {
		
		if (!inProgress) {
			inProgress = true;
			requestType = RequestType.REMOVE_ALL;
			// Cleared because REMOVE_ALL removes by pending intent, not by ids.
			geofences = null;
			this.callback = callback;
			connect();
		} else {
			callback.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
		}
		
	}

	/**
	 * Connect to Google API remote service.
	 */
	private void connect() {
		// Connection is asynchronous; executeRequest runs only from onConnected.
		getApiClient().connect();
	}

	/**
	 * Execute request callback after connect successful
	 * 
	 */
	private void executeRequest() {
	
		PendingIntent pendingIntent;
		
		switch (requestType) {
		case ADD_LIST :
			// Geofences are registered against the PendingIntent from SupportServiceUtils, so
			// their transitions are delivered to whatever that intent targets.
			GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofences).build();
			pendingIntent = SupportServiceUtils.getGeofencePendingIntent(context);
		    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent).setResultCallback(this);
			
		    break;
		case REMOVE_LIST :
			// Removal matches geofences by request id, so the list only needs to carry the same
			// ids that were added.
			List<String> fenceIds = new ArrayList<String>(geofences.size());
			for (Geofence fence : geofences) {
				fenceIds.add(fence.getRequestId());
			}
			LocationServices.GeofencingApi.removeGeofences(googleApiClient, fenceIds).setResultCallback(this);
			
			break;
		case REMOVE_ALL :
			pendingIntent = SupportServiceUtils.getGeofencePendingIntent(context);
			// Removes every geofence registered with the same pending intent that ADD_LIST uses.
			LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent).setResultCallback(this);
			
			break;
		default:
			break;
		}
	}

	/**
	 * Process request results
	 * 
	 * @param status Callback's status
	 */
	public void handleStatus(Status status) {

		if (status.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
			if (callback != null) {
				callback.onSuccess(requestType);
				// Cleared so that each request reports to its callback at most once.
				callback = null;
			}
		} else {
			if (callback != null) {
				callback.onFailure(requestType,
						new IllegalStateException("request operation failed, status code:" + status.getStatus().getStatusCode()));
				callback = null;
			}

		}
		// Runs on both success and failure, so inProgress is always reset once a result arrives.
		finish();
	}
	
	/**
	 * Finish request
	 */
	private void finish() {
		getApiClient().disconnect();
		inProgress = false;
		googleApiClient = null;
		// After REMOVE_ALL the pending intent itself is cancelled as well.
		if (requestType == RequestType.REMOVE_ALL) {
			PendingIntent pendingIntent = SupportServiceUtils.getGeofencePendingIntent(context);
			pendingIntent.cancel();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		executeRequest();
	}

	/**
	 * No action is taken, so inProgress stays set until a result or a connection failure arrives.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Resets the flag and drops the client so that the next call can start over with a new
		// one.
		inProgress = false;
		googleApiClient = null;
		if (callback != null) {
			callback.onFailure(requestType, new IllegalStateException("request operation failed"));
			callback = null;
		}
	}

	@Override
	public void onResult(Status result) {
		// The single result entry point for all three request types.
		handleStatus(result);
	}
	
}
