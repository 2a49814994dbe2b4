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

/**
 * The AsyncTask class that sends tracking beacons
 *
 */
class TrackingBeaconTask extends AsyncTask<AdRequest, Void, Void> {

  private final String baseUrl;
  private final String trackingPath;
  private final Context context;
  private SharedPreferences preferences;
  /**
   * Written during doInBackground and read in onPostExecute. AsyncTask makes those writes visible
   * to onPostExecute.
   */
  private AdError error;

  /**
   * Passed to HttpRequestRunner as is, so it must be set before execute.
   */
  private HttpClient httpClient;

  /**
   * Handles the result of a beacon operation
   * And how to act in specific responses.
   *
   */
  private class BeaconCallbacks implements HttpRequestRunner.RequestListener {

    @Override
    public void onResponse(HttpResponse response, Header location) {
      // do not care about the response
    }

    @Override
    public void onException(Exception e) {
      // The task itself is not cancelled, so this is logged as a failure rather than a
      // cancellation.
      error = new AdError(AdError.Error.CANCELED, e);
    }

    @Override
    public void onInvalidStatus(Exception e) {
      error = new AdError(AdError.Error.INVALID_REQUEST, null);
    }

    @Override
    public void onNoContent(Exception e) {
      error = new AdError(AdError.Error.BAD_RESPONSE, null);
    }
  }

  /**
   * Constructor.
   *
   * @param baseUrl
   *          the base URL of the tracking server
   * @param trackingPath
   *          the path that represents this beacon
   * @param context
   *          the context of the applicaiton using the beacon
   * @param preferences
   *          the shared preferences of the application
   */
  public TrackingBeaconTask(String baseUrl, String trackingPath, Context context, SharedPreferences preferences) {
    this.baseUrl = baseUrl;
    this.trackingPath = trackingPath;
    this.context = context;
    this.preferences = preferences;
  }

  /**
   * Returns the HTTP client that will be used for the tracking request
   *
   * @return the HTTP client
   */
  public HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Sets the HTTP client that will be used for the tracking request
   *
   * @param httpClient
   *          the HTTP client to use
   */
  public void setHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  /**
   * Sends the tracking beacon to the server
   *
   * @param params
   *          the parameters of the beacon
   * @return always null
   */
  protected Void sendBeacon(AdRequest... params) {
    // Only the first request is used, and an empty array throws.
    AdRequest adRequest = params[0];
    AdvertisingIdStore uid = new AdvertisingIdStore();
    uid.setIdentifiersWithPrefs(adRequest, context, preferences);
    HttpUriRequest httpRequest = adRequest.createRequest(baseUrl, trackingPath, context);
    BeaconCallbacks listener = new BeaconCallbacks();
    HttpRequestRunner request = new HttpRequestRunner(listener, httpRequest, httpClient);
    try {
      request.execute();
    } catch (IOException e) {
      // A later error overwrites an earlier one, so only the last is logged.
      error = new AdError(AdError.Error.NETWORK_ERROR, e);
    }
    return null;
  }

  @Override
  protected Void doInBackground(AdRequest... params) {
    return sendBeacon(params);
  }

  /**
   * Called after the tracking beacon has been sent
   *
   * @param result
   *          always null
   */
  protected void reportResult(Void result) {
    super.onPostExecute(result);
    // Cancellation is checked before error, so a cancelled task never logs its error.
    if (isCancelled()) {
      AdLog.debug("Sending tracking beacon canceled");
    } else if (error != null) {
      AdLog.debug("Sending tracking beacon failed: " + error, error.getCause());
    } else {
      AdLog.debug("Sending tracking beacon successful");
    }
  }

  @Override
  protected void onPostExecute(Void result) {
    reportResult(result);
  }
}
