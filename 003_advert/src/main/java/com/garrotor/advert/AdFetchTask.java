package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpResponseReader;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous class to fetch ads.
 */
class AdFetchTask extends AsyncTask<AdRequest, Void, AdResponse> {

    /**
     * This is the base URL of the web service that we are to access.
     */
    private final String baseUrl;

    /**
     * Passed to createRequest for this single request.
     */
    private final String requestId;

    /**
     * The listener to be notified of any loaded ads.
     */
    private final AdListener listener;

    /**
     * An object from the Android application context
     */
    private final Context context;

    /**
     * A set of params for this connection.
     */
    private AdRequestOptions.ConnectionParams connectionParams = new AdRequestOptions.ConnectionParams();

    /**
     * This is the ad response to return
     */
    private AdResponse response;

    /**
     * Shared preferences for keeping track of values between requests.
     */
    private SharedPreferences preferences;

    /**
     * A simple flag to mark the task as cancelled early.
     */
    private volatile boolean cancelled = false;

    /**
     * This is the active connection associated with this task.
     */
    private HttpURLConnection connection = null;

    /**
     * This is the error that was encountered.
     */
    private AdError error;

    /**
     * Construct a new AdFetchTask.
     *
     * @param baseUrl  The base URL to append ads onto
     * @param listener The listener to notify on ad loads
     */
    public AdFetchTask(String baseUrl, String requestId, AdListener listener, Context context, SharedPreferences preferences) {
        this.baseUrl = baseUrl;
        this.requestId = requestId;
        this.listener = listener;
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Connection properties that can be set independently of the type of server request to be
     * performed. This is exposed in case any special circumstances occur where some of the apps
     * network calls require special parameters different from others.
     * <p/>
     * For almost all apps these properties should not be set.
     */
    public void setConnectionParams(AdRequestOptions.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    @Override
    protected void onCancelled() {
        // Holds the task lock, which requestAd also takes when it assigns the connection.
        synchronized (this) {
            cancelled = true;

            if (connection != null) {
                Logger.logDebug("Canceling " + connection.getURL().toString());
                try {
                    if (connection.getInputStream() != null) {
                        connection.getInputStream().close();
                    }
                } catch (Exception ex) {
                    Logger.logDebug("GetAdsTask - Cannot close input stream");
                }
                connection.disconnect();
                connection = null;
            }
        }
        super.onCancelled();
    }

    /**
     * Fetch an ad given the {@link android.content.Context} and {@link com.garrotor.advert.AdRequest}
     *
     * @param requests are array of parameters
     *
     * @return an AdResponse with the requested ad
     */
    protected AdResponse fetchAds(AdRequest... requests) {
        // Only the first request is used. An empty array throws ArrayIndexOutOfBoundsException.
        AdRequest request = requests[0];

        // Set the device uid for the request
        new DeviceIdUtils().setRequestUID(request, context, preferences);

        AdResponse responseObj = null;

        // Any failure becomes an AdError and leaves the response null. Network errors map to
        // NETWORK_ERROR, and parse or other errors map to BAD_RESPONSE.
        try {
            responseObj = requestAd(request);
        } catch (IOException e) {
            error = new AdError(AdError.Error.NETWORK_ERROR, e);
            Logger.logDebug("Failed to retrieve ads", e);
        } catch (XmlPullParserException e) {
            Logger.logDebug("Could not parse the XML", e);
            if (error == null) error = new AdError(AdError.Error.BAD_RESPONSE, e);
        } catch (Exception e) {
            Logger.logDebug("Exception" + e.getMessage());
            if (error == null) error = new AdError(AdError.Error.BAD_RESPONSE, e);
        }

        // The connection may be null here, for instance when createRequest threw or the task was
        // cancelled. addTrackingHeaders then does nothing.
        if (error != null) {
            addTrackingHeaders(connection, error);
        }

        return responseObj;
    }

    /**
     * Cancel the ad request
     *
     * @param interrupt Should the thread involved be interrupted or not
     */
    public void cancelRequest(boolean interrupt) {
        // Disconnects after cancel to stop the transfer still running on the worker thread.
        cancel(interrupt);

        synchronized(this) {
            if (connection != null) {
                connection.disconnect();
            }
        }
	}

    /**
     * Helper class to encapsulate the request handling
     */
    private class ResponseHandler implements HttpResponseReader.ResponseCallback {

        /**
         * The exception encountered while handling the response.
         */
        private Exception exception;

        @Override
        public void onRequestCancelled(Exception e) {
            exception = e;
            // Only the cancel case keeps the cause. The invalid-request and bad-response errors
            // are created without one.
            error = new AdError(AdError.Error.CANCELED, e);
        }

        @Override
        public void onInvalidRequest(URLConnection urlConnection, Exception e) {
            exception = e;
            error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection urlConnection, Exception e) {
            exception = e;
            error = new AdError(AdError.Error.BAD_RESPONSE, null);
            // Headers are read from the task's connection field, not from the urlConnection
            // argument.
            addTrackingHeaders(connection, error);
        }

        @Override
        public void onResponse(URLConnection urlConnection) {
            response = new AdResponse();

            String contentType = urlConnection.getContentType();

            // plain text responses are not parsed
            if (contentType == null || !"text/plain".equals(contentType)) {
                try {
                    response.parseAdResponse(urlConnection);
                    // Tracking headers are attached only for an empty body. A length of -1,
                    // meaning unknown, does not count.
                    if (urlConnection.getContentLength() == 0) {
                        addTrackingHeaders(connection, response);
                    }
                } catch (IOException e) {
                    // Parse failures are kept here and rethrown by requestAd.
                    exception = e;
                } catch (XmlPullParserException e) {
                    exception = e;
                }
            }
        }

        public Exception getException() {
            return exception;
        }
    }

    /**
     * Send the appropriate request to the server
     *
     * @param request activity context and ad request parameters
     *
     * @return The ad that was returned from the server (can be null as this will return an exception if a ad can't be retrieved)
     */
    AdResponse requestAd(AdRequest request) throws Exception {
        HttpURLConnection connectionLocal;
        // Publishing the connection under the lock lets cancelRequest and onCancelled disconnect
        // it.
        synchronized(this) {
            connectionLocal = request.createRequest(baseUrl, requestId, connectionParams, context);
            connection = connectionLocal;
        }

        ResponseHandler handler = new ResponseHandler();

        HttpResponseReader helper = new HttpResponseReader(handler, connectionLocal);
        helper.read();

        Exception exception = handler.getException();
        if (exception != null) {
            throw exception;
        }

        // Null if onResponseSuccessful was never called.
        return response;
    }

    /**
     * This is called to deliver results to the parent thread.  This will only be called if the task
     * has not be cancelled.
     *
     * @param adResponse The ad response to be returned to callers
     */
    protected void deliverResult(AdResponse adResponse) {
        super.onPostExecute(adResponse);

        if (cancelled) {
            Logger.logDebug("Ad request canceled: " + error, error.getCause());
            return;
        }

        // Exactly one listener callback is made. An error takes precedence over an empty response.
        if (error != null) {
            Logger.logDebug("Ad request failed: " + error, error.getCause());
            listener.onAdError(error);
        } else if (response.isEmpty()) {
            Logger.logDebug("Empty Ad");
            listener.onNoAdReturned(response);
        } else {
            Logger.logDebug("Ad loaded");
            listener.onAdLoaded(response);
        }
    }

    private void addTrackingHeaders(URLConnection urlConnection, AdTrackListener adTrackParams) {
        if (urlConnection != null && adTrackParams != null) {
            // Missing or empty headers are skipped. The params are set only when at least one of
            // "r" and "adnet" was found.
            String requestId = urlConnection.getHeaderField("x-vrv-request-id");
            String adNetworkId = urlConnection.getHeaderField("x-vrv-network-id");

            Map<String, String> map = new HashMap<String, String>();
            if (!TextUtils.isEmpty(requestId)) {
                map.put("r", requestId);
            }
            if (!TextUtils.isEmpty(adNetworkId)) {
                map.put("adnet", adNetworkId);
            }

            if (!map.isEmpty()) {
                adTrackParams.setAdTrackParams(map);
            }
        }
    }

    /**
     * This is run on the UI thread.  It is called with the result of doInBackground.
     *
     * @param parameters The resulting ad to be delivered to callers or <code>null</code> if an
     *                   error occurred retrieving the ad response.
     */
    @Override
    protected void onPostExecute(AdResponse parameters) {
        deliverResult(parameters);
    }

    /**
     * This is called at some time after {@link #execute} on a background thread.  The parameters
     * passed in are done so by the parent android.os.AsyncTask.
     *
     * @param parameters The argument should be a single {@link com.garrotor.advert.AdRequest}
     *
     * @return An instance of AdResponse retrieved from the server (note, this could be <code>null</code> which is considered an error)
     */
    @Override
    protected AdResponse doInBackground(AdRequest... parameters) {
        return fetchAds(parameters);
    }
}
