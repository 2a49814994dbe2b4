package com.garrotor.advert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * Finds a device location from Google Play Services, or from the Android LocationManager when Play
 * Services is missing. Every result is cached in the "verveapi" shared preferences. Requests are
 * throttled to one per minute, and a stale or coarse result starts a single background update to
 * refresh the cache.
 */
class LocationHandler {

  /**
   * A class that represents the GoogleApiClient listeners
   */
  private class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Cleared by disconnectGoogleApi, so a callback that arrives after disconnect notifies nobody.
     */
    private LocationGetListener listener;

    /**
     * Constructor.
     * @param listener the listener to notify when location is fetched.
     */
    public GoogleApiCallbacks(LocationGetListener listener) {
      this.listener = listener;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
      AdLog.debug("LocationProxy:GoogleApiCallbacksImpl - onConnected");
      if(listener != null) {
        // Must run before disconnectGoogleApi, because getGooglePlayLocation reads from apiClient.
        listener.onLocationRequestFinished(getGooglePlayLocation());
      }
      // The client is dropped after every request, so the next request builds a new client with
      // new callbacks.
      disconnectGoogleApi();
    }

    @Override
    public void onConnectionSuspended(int cause) {
      AdLog.debug("LocationProxy:GoogleApiCallbacksImpl - onConnectionSuspended code: " + cause);
      if(listener != null) {
        // A suspended connection returns only the cached location, without asking the
        // LocationManager.
        listener.onLocationRequestFinished(loadSavedLocation());
      }
      disconnectGoogleApi();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
      AdLog.debug("LocationProxy:GoogleApiCallbacksImpl - onConnectionFailed errorCode: " + result.getErrorCode());
      // A failed connection falls back to the LocationManager path, which also refreshes the
      // cache.
      if(listener != null) {
        //connection failed
        listener.onLocationRequestFinished(getAlternativeLocation());
      }
      disconnectGoogleApi();
    }

    /**
     * Sets the listener to notify when location is fetched.
     * @param listener the listener to set.
     */
    public void setListener(LocationGetListener listener) {
      this.listener = listener;
    }
  };

  /**
   * Checked once in the constructor; a later change on the device is not noticed.
   */
  private boolean googlePlayAvailable = false;

  //Keys for storing location in shared preferences.
  private final static String locationTimeKey = "LocationHandler_locTime";
  private final static String longitudeKey = "LocationHandler_Long";
  private final static String latitudeKey = "LocationHandler_Lat";
  /**
   * Renaming any of these keys orphans a location that is already stored.
   */
  private final static String accuracyKey = "LocationHandlerloc_Accuracy";

  /**
   * 60 * 1000 = 60,000 ms between accepted requests.
   */
  private static final long requestLimitMs = 60 * 1000; //the minimum time that has to pass between location requests.
  /**
   * 15 * 60 * 1000 = 900,000 ms, used both for age and for time difference between two fixes.
   */
  private static final long staleLimitMs = 15 * 60 * 1000; //the maximum time that can be passed from last location get.
  /**
   * Compared with Location.getAccuracy(), which is in meters.
   */
  private static final long accuracyLimit = 1000; //the minimum accuracy for location.
  private static final long updateTimeoutMs = 60 * 1000; //the maximum that the Location manager will listen for location updates.
  

  private Context context;
  private GoogleApiClient apiClient;
  private GoogleApiCallbacks connectionCallbacks;
  /**
   * Starts at 0, so the first request is never throttled. It is set only when a request gets past
   * the provider check.
   */
  private long lastRequestTime;
  private LocationUpdateListener locationUpdateListener;

  /**
   * Constructor.
   * @param context of the app using this class.
   */
  public LocationHandler(Context context) {
    this.context = context;
    googlePlayAvailable = isGooglePlayAvailable(context); 
  }

  /**
   * Checks for google play services existance.
   * @return true if google play services exist. 
   */
  private boolean isGooglePlayAvailable(Context context) {
    try {
      return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    } catch (Exception ex) {
      AdLog.warn("GooglePlayServices not available", ex);
    }
    return false;
  }

  /**
   * Builds the google api client if not initialized
   * @param callbacks the listener that will be notified of callbacks.
   */
  private void buildApiClient(GoogleApiCallbacks callbacks) {
    // Builds only when null. disconnectGoogleApi nulls the client, which lets the next build
    // register the new callbacks.
    if(apiClient == null) {
      apiClient = new GoogleApiClient.Builder(context)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(callbacks)
          .addOnConnectionFailedListener(callbacks)
          .build();
    }
  }    

  /**
   * Returns the best location between location1 and location2.
   * If time difference is greater than staleLimitMs, than the 
   * location with the newest time stamp is returned. Otherwise
   * a gps location is preferred, then the more precise one is returned. 
   * Or when they have no accuracy returns location1.
   * @param location1 the first location, may be null
   * @param location2 the second location, may be null
   * @return the better location
   */
  private Location pickBetterLocation(Location location1, Location location2) {
    Location result = null;
    // Both null gives null.
    if (location1 == null) { // case both are null or only location1 is null
      result = location2;
    } else if (location2 == null) { // case only location2 is null
      result = location1;
    } else { // case both are valid
      long t1 = location1.getTime();
      long t2 = location2.getTime();
      // Example: t1 = 0 and t2 = 1,000,000 differ by more than 900,000 ms, so location2 wins
      // because it is newer.
      if (Math.abs(t1 - t2) > staleLimitMs) { // locations differ too much in time
        result = (t1 > t2) ? location1 : location2;
      } else {
        //from different providers
        if(!String.valueOf(location1.getProvider()).equals(location2.getProvider())) {
          //gps location is selected over any other
          if (LocationManager.GPS_PROVIDER.equals(location1.getProvider())) {
            return location1;  
          } 
          if (LocationManager.GPS_PROVIDER.equals(location2.getProvider())) {
            return location2;  
          }
        } 
        if (location1.hasAccuracy() && location2.hasAccuracy()) {
          // On equal accuracy the strict < picks location2.
          result = (location1.getAccuracy() < location2.getAccuracy()) ? location1 : location2;
        } else if (!location1.hasAccuracy() && !location2.hasAccuracy()) {
          return location1;
        } else {
          result = (location1.hasAccuracy()) ? location1 : location2;
        }
      }
    }
    return result; 
  }

  /**
   * Called to request Location the old way using the android api.
   * When Google play services do not exist.
   * @return the best location possible.
   */
  private Location getLastKnownLocation() {

    // Either permission is enough. Fine unlocks the GPS provider and coarse unlocks the network
    // provider.
    boolean coarseLocationEnabled = ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED);
    boolean fineLocationEnabled = ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED);

    AdLog.debug("LocationProxy - ACCESS_COARSE_LOCATION:" + coarseLocationEnabled);
    AdLog.debug("LocationProxy - ACCESS_FINE_LOCATION:" + fineLocationEnabled);

    if (!coarseLocationEnabled && !fineLocationEnabled) { //permission not granted.
      return null;
    }

    LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locMgr == null) {//location manager not found.
      return null;
    }

    Location gpsLocation = null;
    if (fineLocationEnabled) { //use gps
      // Times are corrected so that fixes from both providers and the stored fix share one clock.
      gpsLocation = correctLocationTime(locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    Location networkLocation = null;
    if (coarseLocationEnabled) { // use network, available for wifi and cell
      networkLocation = correctLocationTime(locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }

    return pickBetterLocation(gpsLocation, networkLocation);
  }

  /**
   * Called to get Location from local storage or request location from android location manager.
   * @return the best location that we have available.
   */
  private Location getAlternativeLocation() {
    // The cached fix competes with the live ones. The winner is written back, and null is never
    // written.
    Location result = pickBetterLocation(loadSavedLocation(), getLastKnownLocation());
    saveLocation(result);

    // The value returned now is not waited for; a fresher fix only reaches storage for later
    // requests.
    if (areProvidersEnabled() && needsRefresh(result)) {
      startLocationUpdates();
    }

    AdLog.debug("LocationProxy - getAlternativeLocation(): " + result);
    return result;
  }

  /**
   * Checks if location services are enabled or not.
   * @return true if location services are enabled.
   */
  private boolean areProvidersEnabled() {
    LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // A non-short-circuit |, so both providers are checked; the result equals ||.
    return AdUtils.isLocationProviderUsable(context, locMgr, LocationManager.GPS_PROVIDER)
        | AdUtils.isLocationProviderUsable(context, locMgr, LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Checks if location needs refresh (is stale or not accurate enough).
   * @param location the location to check
   * @return true if location needs refresh.
   */
  public boolean needsRefresh(Location location) {
    if (location == null) {
      return true;
    }
    // Stale means older than 900,000 ms, or accuracy above 1000 m. A fix without accuracy is never
    // counted as inaccurate.
    if (getLocationAge(location) > staleLimitMs 
        ||
        (location.hasAccuracy() && location.getAccuracy() > accuracyLimit)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Calculates the age of a location.
   * @param location the location to check
   * @return its age in miliseconds
   */
  public long getLocationAge(Location location) {

    if (location == null) {
      // Makes a null location always count as stale.
      return Long.MAX_VALUE;
    }

    // Negative when the fix time lies in the future.
    return System.currentTimeMillis() - location.getTime();
  }

  /**
   * The public api of this class.
   * Call this method to request (a fresh) valid location.
   * @param listener callback to notify of location result.
   */
  public void requestLocation(LocationGetListener listener) {

    AdLog.debug("LocationProxy - requestLocation");

    if(!areProvidersEnabled()) {
      //providers are disabled
      //log cache request attempt and update.
      AdLog.debug("LocationProxy - requestLocation, location providers disabled, returning cached location.");
      // The listener must be non-null here, and the cached location may be null. lastRequestTime
      // is left unchanged.
      listener.onLocationRequestFinished(loadSavedLocation());
      return;
    }
    // Example: last request at 100,000 and now 150,000 gives 50,000 < 60,000, so the cached fix is
    // returned.
    if(System.currentTimeMillis() - lastRequestTime < requestLimitMs) {
      //request time limit reached
      //return the cached one, this is a passive request
      AdLog.debug("LocationProxy - requestLocation, request time limit, returning cached location.");
      listener.onLocationRequestFinished(loadSavedLocation());
      return;
    }
    // Set before the asynchronous connect, so a second call within the minute gets the cache
    // instead of a second connection.
    lastRequestTime = System.currentTimeMillis();

    if (googlePlayAvailable) { //google play is available
      // The result arrives later through GoogleApiCallbacks; the other branch answers
      // synchronously.
      connectGoogleApi(listener);
    } 
    else { //google play is not available so get work done the old way.
      listener.onLocationRequestFinished(getAlternativeLocation());
    }
  }

  /**
   * Builds a new GoogleApiClient and connects to it.
   * @param listener the listener of returning callbacks.
   */
  private void connectGoogleApi(LocationGetListener listener) {
    connectionCallbacks = new GoogleApiCallbacks(listener);
    buildApiClient(connectionCallbacks);
    apiClient.connect();
  }

  /**
   * Disconnects from Google Api services.
   */
  @SuppressWarnings("deprecation")
  private void disconnectGoogleApi() {
    if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
      apiClient.disconnect();
    }
    if(connectionCallbacks != null) {
      // Detaches the listener from any callback the client still delivers.
      connectionCallbacks.setListener(null); 
      connectionCallbacks = null;
    }
    apiClient = null;
  }    

  /**
   * Corrects the time of a location
   * @param loc The Location whose time should be corrected.
   * @return The same Location object, with a corrected time.
   */
  @SuppressLint("NewApi")
  private Location correctLocationTime(Location loc) {
    // getElapsedRealtimeNanos needs API 17. Older releases keep the provider's own time.
    if (loc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

      // Convert system time to relative, as if we were query the location
      // now (elapsedRealtimeNanos() was called now)
      long diffNanos = SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos();
      long diffMillis = diffNanos / 1000000l;
      long correctedTime = System.currentTimeMillis() - diffMillis;

      AdLog.debug("LocationProxy - time correction for " + loc.getProvider() + " location: " 
          + loc.getTime() + " -> " + correctedTime + " (~" + (loc.getTime() - correctedTime) + "ms)");
      // Mutates the Location that was passed in.
      loc.setTime(correctedTime);

    }
    return loc;
  }

  /**
   * Saves the location to shared preferences.
   * @param location the location to save.
   */
  private void saveLocation(Location location) {

    if(location != null) {
      // Coordinates are stored as strings because SharedPreferences has no double type and a float
      // would lose precision.
      SharedPreferences.Editor editor = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE).edit();
      editor.putString(latitudeKey, String.valueOf(location.getLatitude()));
      editor.putString(longitudeKey, String.valueOf(location.getLongitude()));
      editor.putFloat(accuracyKey, location.getAccuracy());
      editor.putLong(locationTimeKey, location.getTime()); 
      // commit writes synchronously on the calling thread.
      editor.commit();
    } 
  }

  /**
   * Loads location from shared preferences.
   * @return a location with the saved values.
   */
  public Location loadSavedLocation() {
    SharedPreferences sharedPref = context.getSharedPreferences("verveapi",Context.MODE_PRIVATE);  
    // The latitude key marks a saved fix. Missing fields default to 0, and time 0 makes the fix
    // stale.
    if (sharedPref.contains(latitudeKey)) {
      // The "Storage" provider differs from gps, so a GPS fix within 15 minutes always beats the
      // cached one.
      Location l = new Location("Storage");
      l.setLatitude(Double.parseDouble(sharedPref.getString(latitudeKey, "0")));
      l.setLongitude(Double.parseDouble(sharedPref.getString(longitudeKey, "0")));
      l.setAccuracy(sharedPref.getFloat(accuracyKey, 0));
      l.setTime(sharedPref.getLong(locationTimeKey, 0));
      return l;
    }
    return null;
  }

  /**
   * The Location Manager will request updates for when it has successfully
   * got a location using its listeners. However there is a chance that
   * the request for location will never be answered. In that case we timeout.
   * The timeout task will be called in updateTimeoutMs milliseconds.
   */
  private UpdateTimeout timeoutTask;
  private Handler handler;

  /**
   * Returns the location from Google Play Services.
   * @return Return the location from Google Play Services
   */
  private Location getGooglePlayLocation() {
   
    // Valid only while apiClient is connected, so it is called only from onConnected.
    Location location = pickBetterLocation(loadSavedLocation(), correctLocationTime(LocationServices.FusedLocationApi.getLastLocation(apiClient)));
    saveLocation(location);
    if (areProvidersEnabled() && needsRefresh(location)) {
      startLocationUpdates();
    }

    AdLog.debug("LocationProxy - getGooglePlayLocation: " + location);
    return location;
  }

  /**
   * Starts listening for a single location update from the gps
   * or the network provider, so that a fresher location gets saved.
   */
  private void startLocationUpdates() {

    // Only one pending update at a time; while one is outstanding, this call does nothing.
    if (locationUpdateListener == null) { //if no location listener is registered.
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      if(!areProvidersEnabled()) {
        //providers are disabled
        AdLog.debug("LocationProxy - Providers not enabled");
        return;
      }
      
      boolean hasRequestedUpdates = false;
      locationUpdateListener = new LocationUpdateListener();

      boolean gpsEnabled = AdUtils.isLocationProviderUsable(context, locationManager, LocationManager.GPS_PROVIDER); 
      boolean networkEnabled = AdUtils.isLocationProviderUsable(context, locationManager, LocationManager.NETWORK_PROVIDER);

      if (gpsEnabled) { //use gps provider
        try {
          // gps is preferred; the network provider is only used
          // if the gps request could not be made
          locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
              locationUpdateListener, null);
          hasRequestedUpdates = true;
          AdLog.debug("LocationProxy - Listening for gps location updates");
        } catch (IllegalArgumentException e) {
          AdLog.debug("LocationProxy - Could not get location from GPS");
        }
      }
      if (!hasRequestedUpdates && networkEnabled) { //use network provider
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
            locationUpdateListener, null);
        hasRequestedUpdates = true;
        AdLog.debug("LocationProxy - Listening for network location updates");
      }
      if (hasRequestedUpdates) {
        // Without a timeout, an update that never answers would keep locationUpdateListener set
        // and block every later refresh.
        startUpdateTimeout();
      }

    }
  }

  /**
   * Starts the timeout for the location update listeners
   */
  private void startUpdateTimeout() {

    cancelUpdateTimeout(); //cancel previous, if any.

    // The no-argument Handler binds to the current thread's Looper, so this must run on a thread
    // that has one.
    handler = new android.os.Handler();
    timeoutTask = new UpdateTimeout();
    handler.postDelayed(timeoutTask, updateTimeoutMs); // wait updateTimeoutMs milliseconds before timing out
  }

  /**
   * Cancels the timeout for the location update listeners
   */
  private void cancelUpdateTimeout() {
    if (handler != null) {
      if (timeoutTask != null) {
        // The flag also stops a run that was already dequeued.
        timeoutTask.cancel();
        handler.removeCallbacks(timeoutTask);
        timeoutTask = null;
      }
      handler = null;
    }
  }

  private class LocationUpdateListener implements LocationListener {

    public void onLocationChanged(Location location) {
      AdLog.debug("LocationProxy - LocationUpdateHandler: Location changed to " + location);
      // The timeout is cancelled first, then the fix is time-corrected and saved. Stopping last
      // clears the listener so a new refresh can start.
      cancelUpdateTimeout(); //cancel location update timeout
      location = correctLocationTime(location);
      saveLocation(location);
      stopLocationUpdates(); //and remove all previously registered listeners.
    }

    public void onProviderDisabled(String provider) {
      AdLog.debug("LocationProxy - LocationUpdateHandler: Provider disabled, " + provider);
    }

    public void onProviderEnabled(String provider) {
      AdLog.debug("LocationProxy - LocationUpdateHandler: Provider enabled, " + provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
      AdLog.debug("LocationProxy - LocationUpdateHandler: Status changed on " + provider + ", new status is :" + status);
    }
  };

  /**
   * Removes the location update listener so that
   * we do not receive updates.
   */
  private void stopLocationUpdates() {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if(locationManager != null && locationUpdateListener != null) {
      locationManager.removeUpdates(locationUpdateListener);
    }
    // Cleared even when removeUpdates was skipped, so startLocationUpdates can run again.
    locationUpdateListener = null;
  }

  /**
   * Class that stops listening for updates
   */
  private class UpdateTimeout implements Runnable {
    /**
     * Volatile, so a cancel from another thread is seen by run.
     */
    private volatile boolean active = true;

    @Override
    public void run() {
      if (active) {
        stopLocationUpdates();
        if(handler != null) {
          handler.removeCallbacks(this);
          // Nulling the handler makes a later cancelUpdateTimeout skip its removal.
          handler = null;
        }
      }
    }

    public void cancel() { 
      active = false; 
    }
  }
}
