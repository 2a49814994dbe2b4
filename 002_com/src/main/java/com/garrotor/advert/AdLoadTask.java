/*
 * Fetches one ad on a background thread and reports the outcome to an AdListener on the UI thread.
 * doInBackground hands the first AdRequest to runFetch, which fills in advertising identifiers and
 * calls performRequest; that builds the HTTP request, stores it as currentRequest and runs it
 * through HttpRequestRunner with a FetchCallback. The callback writes into the task's shared
 * response and error fields, and runFetch maps any thrown exception onto error. onPostExecute then
 * goes through deliverResult, which picks one outcome by checking cancelled, error and response in
 * that order. onCancelled aborts the in-flight request under the same lock performRequest uses to
 * store it.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.HttpRequestRunner;
import com.garrotor.advert.internal.AdvertisingIdStore;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParserException;

class AdLoadTask extends AsyncTask<AdRequest, Void, AdResponse> {
	/**
	 * The api url
	 */
	private final String adUrl;
	/**
	 * Id of each request to identify the log sequence
	 */
	private final String requestId;
	private final AdListener listener;
	private HttpClient httpClient;
	/**
	 * Set by the callback or by runFetch; a non-null value sends deliverResult to onAdError.
	 */
	private AdError error;
	/**
	 * Written by FetchCallback.onResponse; deliverResult reads this field rather than its
	 * parameter.
	 */
	private AdResponse response;
	/**
	 * Set by onCancelled and checked first in deliverResult, so a cancelled task makes no listener
	 * call.
	 */
	private volatile boolean cancelled = false;
	private HttpUriRequest currentRequest = null;
	private final Context context;
	private SharedPreferences preferences;

	public AdLoadTask(String url, String requestId, AdListener listener, Context context, SharedPreferences preferences) {
		this.adUrl = url;
		this.requestId = requestId;
		this.listener = listener;
		this.context = context;
		this.preferences = preferences;
	}

	/**
	 * Return the httpClient the task uses
	 * 
	 * @return
	 */
	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	/**
	 * Set a new connection
	 * 
	 * @param newHttpClient
	 */
	public void setHttpClient(HttpClient newHttpClient)
	{
		this.httpClient = newHttpClient;
	}

	@Override
	protected void onCancelled()
	{
		// Shares the lock with performRequest's store step so currentRequest is not read while it
		// is being replaced.
		synchronized (this) {
			cancelled = true;
			if (currentRequest != null) {
				AdLog.debug("Canceling " + currentRequest.getURI());
				currentRequest.abort();
				currentRequest = null;
			}
		}

		super.onCancelled();
	}

	/**
	 * Run fetch. Returns result of type AdResponse that will be passed to deliverResult.
	 * 
	 * @return
	 */
	protected AdResponse runFetch(AdRequest... requests)
	{
		// Only the first request is used; an empty array throws here, before the try block.
		AdRequest request = requests[0];
		AdvertisingIdStore store = new AdvertisingIdStore();
		store.setIdentifiersWithPrefs(request, context, preferences);

		try {
			return performRequest(request);

		} catch (IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
			AdLog.debug("Failed to retrieve ads", e);
		} catch (XmlPullParserException e) {
			AdLog.debug("Could not parse the XML", e);
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		} catch (Exception e) {
			AdLog.debug("Exception" + e.getMessage());
			// Keeps an error the callback already set, such as INVALID_REQUEST, instead of
			// overwriting it with BAD_RESPONSE.
			if (error == null) {
				error = new AdError(AdError.Error.BAD_RESPONSE, e);
			}
		}

		return null;
	}

	/**
	 * Perform a request. This will be called from {@link #runFetch(AdRequest...)}.
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws Exception 
	 */
	AdResponse performRequest(AdRequest request) throws IOException, XmlPullParserException, Exception
	{
		HttpUriRequest httpRequest;
		synchronized (this) {
			httpRequest = request.createRequest(adUrl, requestId, context);
			currentRequest = httpRequest;
		}

		FetchCallback cb = new FetchCallback();
		HttpRequestRunner req2 = new HttpRequestRunner(cb, httpRequest, httpClient);
		req2.execute();
		Exception ex = cb.getException();
		if (ex != null) {
			throw ex;
		}

		// Returns the field the callback filled in; it stays null if no callback set it.
		return response;
	}

	/**
	 * Deliver the result after doInBackground.
	 * 
	 * @param response
	 */
	protected void deliverResult(AdResponse response)
	{
		super.onPostExecute(response);
		if (cancelled) {
			AdLog.debug("Ad request canceled: " + error, error.getCause());
		} else if (error != null) {
			AdLog.debug("Ad request failed: " + error, error.getCause());
			listener.onAdError(error);
		} else if (this.response.isEmpty()) {
			AdLog.debug("Empty Ad");
			listener.onNoAdReturned(this.response);
		} else {
			AdLog.debug("Ad loaded");
			listener.onAdLoaded(this.response);
		}
	}

	@Override
	protected void onPostExecute(AdResponse result)
	{
		deliverResult(result);
	}

	@Override
	protected AdResponse doInBackground(AdRequest... params)
	{
		return runFetch(params);
	}

	/**
	 * Callback class used with HttpRequestRunner to fetch the Ad
	 */
	private class FetchCallback implements HttpRequestRunner.RequestListener {
		private Exception exception;

		@Override
		public void onResponse(HttpResponse httpResponse, Header contentTypeHeader)
		{
			response = new AdResponse();
			// Plain text responses are left unparsed
			if (contentTypeHeader == null || !"text/plain".equals(contentTypeHeader.getValue())) {
				try {
					response.parseResponse(httpResponse);
				} catch (IOException e) {
					exception = e;
				} catch (XmlPullParserException e) {
					exception = e;
				}
			}
		}


		public Exception getException()
		{
			return exception;
		}

		@Override
		public void onException(Exception e)
		{
			exception = e;
			// Because the error is recorded here, runFetch's generic branch keeps it, but if the
			// exception thrown back is an IOException it is replaced with NETWORK_ERROR.
			AdLoadTask.this.error = new AdError(AdError.Error.CANCELED, e);
		}

		@Override
		public void onInvalidStatus(Exception e)
		{
			exception = e;
			AdLoadTask.this.error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}

		@Override
		public void onNoContent(Exception e)
		{
			exception = e;
			AdLoadTask.this.error = new AdError(AdError.Error.BAD_RESPONSE, null);
		}

	}
}
