package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Asynchronous class to send tracking beacon.
 */
class TrackingBeaconTask extends AsyncTask<AdRequest, Void, Void> {

    /**
     * This is the fullURL of the web service that we are to access.
     */
    private final String url;

    /**
     * Passed to createRequest for this single beacon.
     */
    private final String requestId;

    /**
     * An object from the Android application context
     */
    private final Context context;

    /**
     * A set of params for this connection.
     */
    private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

    /**
     * Shared preferences for keeping track of values between requests.
     */
    private SharedPreferences preferences;

    /**
     * This is the error that was encountered.
     */
    private AdError error;

    /**
     * Construct a new TrackingBeaconTask.
     *
     * @param fullURL  The full tracking URL
     */
    public TrackingBeaconTask(String fullURL, String requestId, Context context, SharedPreferences preferences) {
        this.url = fullURL;
        this.requestId = requestId;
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
    public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    /**
     * Send the appropriate request to the server
     *
     * @param requests activity context and ad request parameters
     *
     * @return always <code>null</code>
     */
    protected Void sendBeacon(AdRequest... requests) {
        // Only the first request is used. An empty array throws ArrayIndexOutOfBoundsException.
        AdRequest request = requests[0];

        // Set the device uid for the request
        new DeviceIdUtils().setRequestUID(request, context, preferences);

        // Failures are only recorded and logged in deliverResult, and no listener is told.
        try {
            HttpURLConnection connection = request.createRequest(url, requestId, connectionParams, context);

            BeaconResponseHandler handler = new BeaconResponseHandler();
            HttpRequestHelper helper = new HttpRequestHelper(handler, connection);
            helper.doRequest();
        } catch (IOException e) {
            error = new AdError(AdError.Error.NETWORK_ERROR, e);
        } catch (Exception e) {
            error = new AdError(AdError.Error.INVALID_REQUEST, e);
        }
        return null;
    }

    /**
     * This is called to deliver results to the parent thread.
     *
     * @param v unused result
     */
    protected void deliverResult(Void v) {
        super.onPostExecute(v);

        // Uses the AsyncTask cancel state, since this task keeps no flag of its own.
        if (isCancelled()) {
            Logger.logDebug("Sending tracking beacon canceled");
            return;
        }

        // error may also have been set by BeaconResponseHandler during doRequest.
        if (error != null) {
            Logger.logDebug("Sending tracking beacon failed: " + error, error.getCause());
        } else {
            Logger.logDebug("Sending tracking beacon successful");
        }
    }

    /**
     * This is run on the UI thread.  It is called with the result of doInBackground.
     *
     * @param parameters unused result
     */
    @Override
    protected void onPostExecute(Void parameters) {
        deliverResult(parameters);
    }

    /**
     * This is called at some time after {@link #execute} on a background thread.  The parameters
     * passed in are done so by the parent android.os.AsyncTask.
     *
     * @param parameters The argument should be a single {@link com.garrotor.advert.AdRequest}
     *
     * @return An instance <code>null</code>
     */
    @Override
    protected Void doInBackground(AdRequest... parameters) {
        return sendBeacon(parameters);
    }

    /**
     * The response body is never read. A successful response leaves error null.
     */
    private class BeaconResponseHandler implements HttpRequestHelper.HttpRequestHandler {

        @Override
        public void onCanceled(Exception e) {
            error = new AdError(AdError.Error.CANCELED, e);
        }

        @Override
        public void onInvalidRequest(URLConnection urlConnection, Exception e) {
            error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection urlConnection, Exception e) {
            error = new AdError(AdError.Error.BAD_RESPONSE, null);
        }

        @Override
        public void onResponseSuccessful(URLConnection urlConnection) {
        }
    }

}
