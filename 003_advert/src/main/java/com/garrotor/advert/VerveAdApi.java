package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.DeviceIdUtils_old;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.location.LocationProxy;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The VerveAdApi class is Aggregate class of ad network routines.
 * 
 */
public class VerveAdApi {

	/** An object from the Android application context */
	private final Context context;

	/** connection parameters */
	private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

	/** this is a atomic long counter for request ids */
	private AtomicLong requestCounter = new AtomicLong();

	/** Base verve url to fetch ads from. */
	private String baseAdUrl;

	/** A SharePreferences to save values for subsequent requests. */
	private SharedPreferences preferences;

	/** Self location that will be used if AdRequest doesn't have location set. */
	private Location location;

	/**
	 * Queue of pending requests
	 */
	private List<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

	/**
	 * Constructs a new VerveAdApi instance.
	 * 
	 * @param context - application's context
	 */
	public VerveAdApi(Context context) {
		this.context = context;

		// Ids come from incrementAndGet, so the first one is the construction time in milliseconds
		// plus one. For example, constructed at 1000 ms, the first request id is 1001.
		requestCounter.set(System.currentTimeMillis());
		// Mode 0 is Context.MODE_PRIVATE. The same preferences object is handed to the fetch and
		// beacon tasks and to the device id helpers.
		preferences = context.getSharedPreferences("verveapi", 0);
	}

	/**
	 * Get {@link android.content.SharedPreferences} associated with this instance of {@link
	 * com.garrotor.advert.VerveAdApi}
	 */
	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Get base URL currently used by this instance of ad retriever.
	 * 
	 */
	public String getBaseAdUrl() {
		return baseAdUrl;
	}

	/**
	 * Set the base URL for this instance of ad retriever.
	 * 
	 * @param baseAdUrl - base ad retrieval URL.
	 */
	public void setBaseAdUrl(String baseAdUrl) {
		this.baseAdUrl = baseAdUrl;
	}

	/**
	 * Adds various device identifiers to {@link com.garrotor.advert.AdRequest}
	 *
	 *
	 * @param request - the {@link com.garrotor.advert.AdRequest} to modify
	 */
	@Deprecated
	private void applyDeviceIdentifiers(AdRequest request) {

		// We work through the API to get the Device ID, and the Device ID type
		DeviceIdUtils_old deviceIdUtils = new DeviceIdUtils_old();
		// Loads the id from these preferences, or creates one if none is found.
		String deviceId = deviceIdUtils.loadOrCreateDeviceId(context, getPreferences());

		request.setOui(deviceId);

		// If the deviceId is the md5 representation of the ANDROID_ID, then we need to set the Device
		// ID type to "dm"
		String ouis;
		if (deviceIdUtils.isDeviceIdMD5HashOfAndroidId(context,  deviceId)) {
			ouis = "dm";
		} else {
			ouis = "v";
		}

		request.setOuis(ouis);
	}

	/**
	 * This device is a tablet.
	 *
	 * @return    true if this device is a tablet
	 */
	public boolean isTablet() {
		return Utils.isTablet(context);
	}

	/**
	* Get the the query portion of ad URI used to obtain inline ad (for home screen presentation)
	*
	* @param request The {@link com.garrotor.advert.AdRequest}
	*/
	public String getInlineAdUriQuery(AdRequest request) throws Exception {
		// Runs in this order: device identifiers, then the stored UID, then the location, then the
		// inline flag. The URL is built only after all of them are on the request.
		applyDeviceIdentifiers(request);

		// Here the UID is taken from the preferences only. The fetch and beacon tasks call
		// setRequestUID with the context instead.
		new DeviceIdUtils().setRequestUIDFromPreferences(request, preferences);

		// hasLocation may already have copied the location given to setLocation into the request.
		// The library location is looked up only when neither source has one.
		if (!hasLocation(request)) {
			Location location = LocationProxy.getLocation(context);
			if (location != null) {
				request.setLocation(location);
			}
		}

		request.setInline(true);

		// setConnectionParams(null) leaves the field null, and this restores a default before the
		// params are passed on.
		ensureConnectionParams();

		// Each call uses up one request id. Only the query of the built URL is returned, and this
		// method never reads from the connection.
		HttpURLConnection conn = request.createRequest(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), connectionParams, context);

		return conn.getURL().getQuery();
	}

	/**
	 * Perform an ad request. Once the ad is loaded or failed, the
	 * {@link com.garrotor.advert.AdListener} provided will be notified.
	 *
	 * @param request  The {@link com.garrotor.advert.AdRequest}
	 * @param listener The {@link com.garrotor.advert.AdListener} to be notified
	 *
	 */
	public void getAd(AdRequest request, AdListener listener) {
		ensureConnectionParams();

		applyDeviceIdentifiers(request);

		if (!hasLocation(request)) {
			Location location = LocationProxy.getLocation(context);
			if (location != null) {
				request.setLocation(location);
			}
		}

		executeAdRequest(request, listener);
	}

	/**
	 * Returns location of user provided by Verve library.
	 * @return - location, could be null
	 */
	public Location getLocation() {
		return LocationProxy.getLocation(context);
	}

	/**
	 * Fetch new ad
	 *
	 * @param request The request with location
	 * @param listener The listener to notify
	 */
	private void executeAdRequest(AdRequest request, AdListener listener) {
		RequestListener requestListener = new RequestListener(request, listener);
		// The task receives the same connection params object, not a copy made here.
		AdFetchTask task = new AdFetchTask(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), requestListener, context, preferences);
		task.setConnectionParams(connectionParams);
		// The entry is registered before execute so that cancelRequest can find it.
		// RequestListener removes it again when any result arrives.
		pendingRequests.add(new PendingRequest(request, task));
		task.execute(request);
	}

	/**
	 * Returns whether the request ends up with a location. A request with no location first gets
	 * the one set through setLocation. A location already on the request always wins.
	 */
	private boolean hasLocation(AdRequest request) {
		if (request.getLocation() == null) {
			if (location != null) {
				request.setLocation(location);
			}
		}
		return request.getLocation() != null;
	}

    /**
     * Send ad request towards tracking URL
     *
     * @param baseTrackingUrl base URL where beacon should be send.
     * @param request         The {@link com.garrotor.advert.AdRequest} request view
     * @param adSize          The {@link AdSize} ad size
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, AdSize adSize) {
		// The AdSize overload always marks the request as not interstitial, and the
		// FullscreenAdSize overload marks it as interstitial.
		request.setAdSize(adSize);
		request.setInterstitial(false);

        buildTrackingUrl(baseTrackingUrl, request);
	}

    /**
     * Send ad request towards tracking URL
     *
     * @param baseTrackingUrl base URL where beacon should be send.
     * @param request         The {@link com.garrotor.advert.AdRequest} request view
     * @param adSize          The {@link AdSize} ad size
     */
    public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, FullscreenAdSize adSize) {
        request.setFullscreenAdSize(adSize);
        request.setInterstitial(true);

		buildTrackingUrl(baseTrackingUrl, request);
    }

    void buildTrackingUrl(String baseTrackingUrl, AdRequest request) {
        ensureConnectionParams();
        applyDeviceIdentifiers(request);

        Uri baseUri = Uri.parse(baseAdUrl);
        Set<String> params = getQueryParameterNames(baseUri);
        String baseUrl = baseTrackingUrl;
        for (String param : params) {
            String value = baseUri.getQueryParameter(param);
            // Empty values are skipped, so the tracking URL keeps its own value for those names.
            if (value != null && value.length() > 0) {
				// Both "?name=" and "&name=" are checked so that a name ending another one is not
				// taken as present. For example, "id" does not match "uid=".
				String paramSign = "?" + param + "=";
                if (!baseUrl.contains(paramSign) && !baseUrl.contains("&" + param + "=")) {
					baseUrl += (baseUrl.contains("?") ? "&" : "?");
					baseUrl += param + "=" + value;
                } else {
                    // Replaces every occurrence of the value, up to the next '?' or '&'. The
                    // quoting keeps regex characters in the name and '$' or '\' in the value
                    // literal.
                    baseUrl = baseUrl.replaceAll("([?&]" + Pattern.quote(param) + "=)[^?&]*", "$1" + Matcher.quoteReplacement(value));
                }
            }
        }

        if (!hasLocation(request)) {
            Location location = LocationProxy.getLocation(context);
            if (location != null) {
                request.setLocation(location);
            }
        }
        executeTrackingBeacon(baseUrl, request);
    }

    /**
     * Send ad request towards tracking URL
     *
     * @param request The {@link com.garrotor.advert.AdRequest} request view
     */
    private void executeTrackingBeacon(String trackingUrl, AdRequest request) {
        // Every beacon takes a fresh request id from the same counter as ad requests.
        TrackingBeaconTask task = new TrackingBeaconTask(trackingUrl, String.valueOf(requestCounter.incrementAndGet()), context, preferences);
        task.setConnectionParams(connectionParams);
        task.execute(request);
    }

    /**
     * Returns the names of the query parameters of the given URI.
     *
     * @param uri URL to get parameters from
     * @return Set of query parameter names
     */
    private static Set<String> getQueryParameterNames(Uri uri) {
        // An opaque URI such as "mailto:x" has no query to split. buildTrackingUrl does not catch
        // this exception, so it reaches the sendTrackingBeacon caller.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        final String encodedQuery = uri.getEncodedQuery();
        // A URI with no query yields no names.
        if (encodedQuery == null) {
            return Collections.emptySet();
        }

        // Keeps first-seen order and drops repeated names. For example, "a=1&b=&a=2&c" gives [a,
        // b, c].
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        // The loop stops once start passes the end, so a trailing '&' in "a=1&" adds no empty
        // name. A leading '&' does add the empty name "".
        do {
            int next = encodedQuery.indexOf('&', start);
            int end = (next == -1) ? encodedQuery.length() : next;

            // An '=' beyond the current '&' belongs to a later pair, and a pair without '=' is a
            // bare name. For "c&d=1", the first name is "c".
            int separator = encodedQuery.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }

            String encodedName = encodedQuery.substring(start, separator);
            names.add(Uri.decode(encodedName));

            // Move start to end of name.
            start = end + 1;
        } while (start < encodedQuery.length());

        return Collections.unmodifiableSet(names);
    }

    /**
     * Makes sure connection parameters are set.
     */
    void ensureConnectionParams() {
        if (connectionParams != null) {
            return;
        }

        connectionParams = new ConnectionHelper.ConnectionParams();
    }

    /**
     * Set location of user if internal Verve location isn't found
     * @param location user's location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the current connection parameters.
     *
     * @return the current {@link com.garrotor.advert.internal.ConnectionHelper.ConnectionParams}
     */
    public ConnectionHelper.ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    /**
     * This sets the {@link com.garrotor.advert.internal.ConnectionHelper.ConnectionParams} to
     * be used with verve ad requests.  Setting this will override any previous settings.
     */
    public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    /**
     * Cancels ad request from getAd method.
     * @param adRequest - request to be canceled
     */
    public void cancelRequest(AdRequest adRequest) {
        // Requests are matched by identity and only the first match is cancelled. Breaking right
        // after remove keeps the iterator from throwing ConcurrentModificationException.
        boolean found = false;
        for (PendingRequest req : pendingRequests) {
            if (req.request != adRequest) {
                continue;
            }

            pendingRequests.remove(req);
            // A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so the
            // caller's listener gets no callback for this request.
            req.adTask.cancelRequest(true);
            found = true;

            Logger.logDebug("Ad request canceled");
            break;
        }

        if (!found) {
            Logger.logWarning("Could not cancel ad request. No such request in progress");
        }
    }

    /**
     * Does nothing if the request is no longer pending, for example after cancelRequest.
     */
    private void removePendingRequest(AdRequest adRequest) {
        for (PendingRequest req : pendingRequests) {
            if (req.request != adRequest) {
                continue;
            }

            pendingRequests.remove(req);
            break;
        }
    }

    /**
     * Wraps the caller's listener so the pending entry is removed before the caller hears the
     * result. onAdPageFinished is not forwarded.
     */
    private class RequestListener implements AdListener {

        private AdRequest request;
        private final AdListener listener;

        public RequestListener(AdRequest request, AdListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(AdResponse response) {
            removePendingRequest(request);
            listener.onAdLoaded(response);
        }

        @Override
        public void onAdPageFinished() {
            // ignore
        }

        @Override
        public void onAdError(AdError error) {
            removePendingRequest(request);
            listener.onAdError(error);
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            removePendingRequest(request);
            listener.onNoAdReturned(response);
        }
    }

    /**
     * Simple structure that helps us to keep track to track state of request
     */
    private static class PendingRequest {
        /**
         * Identity of this request is what cancelRequest and removePendingRequest compare against.
         */
        public AdRequest request;
        public AdFetchTask adTask;

        public PendingRequest(AdRequest request, AdFetchTask adTask) {
            this.request = request;
            this.adTask = adTask;
        }
    }

}
