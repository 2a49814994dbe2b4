package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdRequestSetup;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.location.LocationService;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An interface to the ad API.
 */
public class VerveAdApi {
    // Last known location
    private Location lastLocation;

    // Request counter
    private final AtomicLong requestCounter = new AtomicLong();

    // Pending requests
    private final List<PendingRequest> pendingRequests = new LinkedList<>();
    // Context
    private final Context context;
    // Base ad URL
    private String baseAdUrl;
    // Connection parameters
    private AdRequestOptions.ConnectionParams connectionParams = new AdRequestOptions.ConnectionParams();

    /**
     * Initializes the new instance of {@link VerveAdApi}.
     *
     * @param context Application context
     */
    public VerveAdApi(Context context) {
        this.context = context;
        // Seeding with the current time makes this instance's request IDs start from the clock
        // rather than zero. incrementAndGet then gives every ad request and beacon a distinct,
        // increasing ID.
        this.requestCounter.set(System.currentTimeMillis());
    }

    /**
     * Retrieves the base ad URL.
     *
     * @return The ad URL
     */
    public String getBaseAdUrl() {
        return baseAdUrl;
    }

    /**
     * Sets the base ad URL.
     *
     * @param baseAdUrl The base ad URL
     */
    public void setBaseAdUrl(String baseAdUrl) {
        this.baseAdUrl = baseAdUrl;
    }

    /**
     * Checks if the application is running on a tablet.
     *
     * @return True if running on a tablet, false otherwise
     */
    public boolean isTablet() {
        return AdUtils.isTablet(context);
    }

    /**
     * Retrieves the complete query string of the ad request.
     *
     * @param request Requested ad
     * @return The query string
     * @throws Exception when the query string cannot be retrieved
     */
    public String getInlineAdUriQuery(@NonNull AdRequest request) throws Exception {
        // Initialize the request with general properties
        new AdRequestSetup().apply(request, context);
        // Apply location, if available
        if (!applyCachedLocation(request)) {
            // The request has no location of its own and there is no cached one, so fall back to
            // the system's last known fix. If that is null too, the request goes out without a
            // location.
            Location location = LocationService.getLastKnownLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }
        // Indicate the inline mode
        request.setInline(true);
        // setConnectionParams may have stored null, and openConnection needs a non-null instance.
        ensureConnectionParams();

        // Each call uses up a new request ID. openConnection builds the URL and validates its
        // query, so duplicate keys throw from here. Only the query part of the URL is returned.
        URL requestUrl = request.openConnection(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), connectionParams, context).getURL();

        return requestUrl.getQuery();
    }

    /**
     * Returns false when VerveAdSDK.instance() throws. In that case an IllegalStateException is
     * posted to run 2 s later on the calling thread's looper, so it is raised on that thread and
     * not returned to this caller. new Handler() needs the calling thread to have a Looper.
     */
    private boolean checkIntegration() {
        boolean isIntegrationAvailable = false;
        try {
            VerveAdSDK.instance();
            isIntegrationAvailable = true;
        } catch (Exception e) {
            AdUtils.showIntegrationErrorNotification(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String exceptionMessage = String.format(context.getString(R.string.other_integration_error_text),
                            context.getString(R.string.other_getting_started_link));
                    throw new IllegalStateException(exceptionMessage);
                }
            }, 2000L);
        }
        return isIntegrationAvailable;
    }

    /**
     * Requests an ad with the specified query string.
     *
     * @param request  Requested ad
     * @param listener The listener to notify
     */
    void requestAd(@NonNull AdRequest request, @NonNull AdListener listener) {
        // First, make sure the SDK is properly integrated
        if (!checkIntegration()) {
            // The listener gets no callback when integration is missing.
            return;
        }

        ensureConnectionParams();

        // Apply location, if available
        if (!applyCachedLocation(request)) {
            Location location = LocationService.getLastKnownLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }

        executeAdRequest(request, listener);
    }

    /**
     * Retrieves the last known user location.
     *
     * @return Android {@link Location} object that stores the location
     */
    @Nullable
    public Location getLocation() {
        return LocationService.getLastKnownLocation(context);
    }

    /**
     * The entry is added before the task starts so cancelRequest can find it. CompletionListener
     * removes it when a terminal callback arrives. If the task cannot be started, the listener
     * gets NETWORK_ERROR straight away.
     */
    private void executeAdRequest(AdRequest request, AdListener listener) {
        GetAdsTask task = new GetAdsTask(baseAdUrl, null, new CompletionListener(request, listener), context);

        task.setTrackingInfo(connectionParams);
        pendingRequests.add(new PendingRequest(request, task));

        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (Throwable t) {
            listener.onAdError(new AdError(AdError.Error.NETWORK_ERROR, t));
        }
    }

    /**
     * Applies the cached location to the supplied request unless the request already has a location.
     *
     * @param request The request to process
     * @return <code>true</code> if request has location after the operation
     */
    private boolean applyCachedLocation(AdRequest request) {
        // A location already on the request wins over the cached one. Returns false only when
        // neither exists.
        if (request.getLocation() == null) {
            if (lastLocation != null) {
                request.setLocation(lastLocation);
            }
        }
        return request.getLocation() != null;
    }

    /**
     * Sends a tracking beacon to the ad server.
     *
     * @param baseTrackingUrl Base tracking URL
     * @param request         Requested ad
     * @param adSize          Ad size
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, AdSize adSize) {
        request.setAdSize(adSize);
        // The banner overload clears the interstitial flag and the fullscreen overload sets it.
        // Both then share one path.
        request.setInterstitial(false);

        appendTrackingParams(baseTrackingUrl, request);
    }

    /**
     * Sends a tracking beacon to the ad server.
     *
     * @param baseTrackingUrl Base tracking URL
     * @param request         Requested ad
     * @param adSize          Fullscreen ad size
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, FullscreenAdSize adSize) {
        request.setFullscreenAdSize(adSize);
        request.setInterstitial(true);

        appendTrackingParams(baseTrackingUrl, request);
    }

    private void appendTrackingParams(String trackingUrl, AdRequest request) {
        ensureConnectionParams();

        // baseAdUrl must be set before a beacon is sent. Its query parameters are merged into the
        // tracking URL.
        final Uri adUri = Uri.parse(baseAdUrl);

        // Each non-empty parameter of the base URL replaces the same key in the tracking URL, or
        // is appended if the key is absent. With base "...?b=abc", tracking "t?x=1&b=old" becomes
        // "t?x=1&b=abc" and tracking "t" becomes "t?b=abc".
        for (String key : getQueryParameterNames(adUri)) {
            String value = adUri.getQueryParameter(key);

            if (value != null && value.length() > 0) {
                if (trackingUrl.contains("?" + key + "=") || trackingUrl.contains("&" + key + "=")) {
                    // Group 1 keeps the "?key=" or "&key=" prefix. The old value, up to the next
                    // '?' or '&', is replaced.
                    trackingUrl = trackingUrl.replaceAll("([?&]" + key + "=)[^?&]*", "$1" + value);
                } else {
                    trackingUrl += trackingUrl.contains("?") ? "&" : "?";
                    trackingUrl += key + "=" + value;
                }
            }
        }

        // Apply location, if available
        if (!applyCachedLocation(request)) {
            Location location = LocationService.getLastKnownLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }
        executeTrackingBeacon(trackingUrl, request);
    }

    private void executeTrackingBeacon(String trackingUrl, AdRequest request) {
        // Beacons draw their IDs from the same counter as ad requests.
        AdRequestTask adRequestTask = new AdRequestTask(trackingUrl, String.valueOf(requestCounter.incrementAndGet()), context);
        adRequestTask.setRequestConfig(connectionParams);
        try {
            // Beacons are fire-and-forget: a failure to start the task is dropped.
            adRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the decoded parameter names in first-seen order, with duplicates collapsed. For
     * example, "a=1&b&a=2" gives [a, b]. A URI with no query gives an empty set, an empty query
     * gives one empty name, and an opaque URI throws.
     */
    private static Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' after this segment's '&' belongs to a later parameter. In that case this
            // parameter has no value and the whole segment is its name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start to end of name.
            start = end + 1;
        } while (start < query.length());
        return Collections.unmodifiableSet(names);
    }

    /**
     * Acts only when connectionParams is null, which can happen only through
     * setConnectionParams(null). The instance created at field initialization does not get mode 2
     * set here.
     */
    private void ensureConnectionParams() {
        if(connectionParams != null) {
            return;
        }
        connectionParams = new AdRequestOptions.ConnectionParams();
        // default connection mode
        connectionParams.mode = 2;
    }

    /**
     * Sets the user's location.
     *
     * @param location Android {@link Location}
     */
    public void setLocation(Location location) {
        // The cached location is used only by requests that carry none of their own.
        lastLocation = AdUtils.applyLocationPrecision(location);
    }

    /**
     * Returns the connection parameters used by this instance
     *
     * @return Connection parameters
     */
    public AdRequestOptions.ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    /**
     * Sets the connection parameters to be used by this instance
     *
     * @param connectionParams Connection parameters
     */
    public void setConnectionParams(AdRequestOptions.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    /**
     * Removes pending request from internal list and cancels it.
     *
     * @param request Request to cancel
     */
    void cancelRequest(@NonNull AdRequest request) {
        // Matching is by identity, and only the first match is removed. The break must follow
        // remove(): continuing the for-each over a modified LinkedList would throw
        // ConcurrentModificationException. Cancellation errors are ignored.
        for (PendingRequest item : pendingRequests) {
            if (item.request == request) {
                pendingRequests.remove(item);
                try {
                    item.task.cancelRequest(true);
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }

    private void removeRequest(@NonNull AdRequest request) {
        for (PendingRequest item : pendingRequests) {
            if (item.request == request) {
                pendingRequests.remove(item);
                break;
            }
        }
    }

    private static class PendingRequest {
        public final AdRequest request;
        public final GetAdsTask task;

        PendingRequest(AdRequest request, GetAdsTask task) {
            this.request = request;
            this.task = task;
        }
    }

    /**
     * Drops the pending entry before forwarding each terminal callback, so completed requests do
     * not stay in the list. onAdPageFinished is not forwarded.
     */
    private class CompletionListener implements AdListener {
        private final AdRequest request;
        private final AdListener listener;

        CompletionListener(AdRequest request, AdListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(AdResponse ad) {
            removeRequest(request);
            listener.onAdLoaded(ad);
        }

        @Override
        public void onAdError(AdError adError) {
            removeRequest(request);
            listener.onAdError(adError);
        }

        @Override
        public void onAdPageFinished() {

        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            removeRequest(request);
            listener.onNoAdReturned(response);
        }
    }
}
