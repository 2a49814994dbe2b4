/*
 * Runs one ad request on a background thread: it prepares the request, opens an HTTP connection
 * for the publisher and placement, and passes the reply to a response reader. Failures from the
 * reader's callbacks or from thrown exceptions land in one error field, shared by the task and its
 * inner handler, which the main-thread completion step checks.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Runs an ad request.
 */
class AdRequestTask extends AsyncTask<AdRequest, Void, Void> {

	private final String publisherId;
	private final String placementId;
	/**
	 * Held weakly so a pending task does not keep the context alive; if it has been collected by
	 * the time the work runs, no request is made and a network error is recorded.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * Error encountered while running the job.
	 */
	private AdError error;

	/**
	 * Request configuration parameters
	 */
	private com.garrotor.advert.internal.AdRequestOptions.ConnectionParams requestConfig;

	/**
	 * Constructor.
	 * @param publisherId - publisher's ID.
	 * @param placementId - placement ID.
	 */
	AdRequestTask(String publisherId, String placementId, final Context context) {
		this.publisherId = publisherId;
		this.placementId = placementId;
		this.contextRef = new WeakReference<>(context);
		requestConfig = new com.garrotor.advert.internal.AdRequestOptions.ConnectionParams();
		requestConfig.flags = 7;
	}


	void setRequestConfig(final com.garrotor.advert.internal.AdRequestOptions.ConnectionParams requestConfig) {
		this.requestConfig = requestConfig;
		// Sets the flags on the caller's own object, so the instance passed in also ends up with
		// flags 7.
		this.requestConfig.flags = 7;
	} 

	protected Void fetchAd(AdRequest... params) {
		// Only the first request is used; an empty array fails here, outside the try block.
		AdRequest adRequest = params[0];

		final Context context = contextRef.get();
		if (context != null) {
			try {
				// set up the connection
				new com.garrotor.advert.internal.AdRequestSetup().apply(adRequest, context);
				HttpURLConnection conn = adRequest.openConnection(publisherId, placementId, requestConfig, context);

				// set up response handler
				ErrorHandler errorHandler = new ErrorHandler();

				// read the reply
				new com.garrotor.advert.internal.HttpResponseReader(errorHandler, conn).read();

			} catch (IOException e) {
				// IOExceptions map to NETWORK_ERROR; any other exception, including one from the
				// setup step, maps to INVALID_REQUEST.
				error = new AdError(AdError.Error.NETWORK_ERROR, e);
			} catch (Exception e) {
				error = new AdError(AdError.Error.INVALID_REQUEST, e);
			}
		} else {
			error = new AdError(AdError.Error.NETWORK_ERROR, new Exception());
		}
		return null;
	}

	protected void handleResult(Void result) {
		super.onPostExecute(result);
		// Returns early on cancellation or on a recorded error.
		if (isCancelled()) {
			return;
		}
		if (error != null) {
			return;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}

	@Override
	protected Void doInBackground(AdRequest... params) {
		return fetchAd(params);
	}

	/**
	 * Response callback implementation for ad fetching.
	 *
	 */
	private class ErrorHandler implements com.garrotor.advert.internal.HttpResponseReader.ResponseCallback {

		@Override
		public void onRequestCancelled(Exception e) {
			// The handler writes into the enclosing task's error field; the invalid-request and
			// bad-response cases drop the exception and store a null cause.
			error = new AdError(AdError.Error.CANCELED, e);
		}

		@Override
		public void onInvalidRequest(URLConnection conn, Exception e) {
			error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}

		@Override
		public void onBadResponse(URLConnection conn, Exception e) {
			error = new AdError(AdError.Error.BAD_RESPONSE, null);
		}

		@Override
		public void onResponse(URLConnection conn) {
		}

	}
}
