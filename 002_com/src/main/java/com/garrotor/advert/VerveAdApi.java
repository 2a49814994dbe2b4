package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdvertisingIdStore;
import com.garrotor.advert.internal.DeviceIdStore;
import com.garrotor.advert.internal.HttpClientFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;

/**
 * <p>
 * The VerveAdApi class is the core of the api. One instance of this class stores global settings used when creating an ad request. Currently the
 * global settings are:
 * 
 * <ul>
 * <li>Application context (required)</li>
 * <li>Base URL of the ad server</li>
 * <li>Location information (you can specify using {@link #setLocation(Location)} or {@link #requestLocation(LocationGetListener)}, or you can allow
 * the library to try to automatically determine location information</li>
 * <li>The {@link HttpClient} used to transmit the request and receive the answer. (you can set your own {@link HttpClient} but it is not necessary)</li>
 * </ul>
 * </p>
 * 
 * <p>
 * When you've configured an {@link AdRequest} to your liking, you can call {@link #getAd(AdRequest, AdListener)} to perform an ad load. The ad load
 * request itself and ad response parsing are done in a separate thread, but {@link AdListener#onAdLoaded(AdResponse)} or any of the other
 * {@link AdListener} methods are called in the UI thread <b>so make sure you construct your {@link VerveAdApi} in the UI thread.</b>
 * </p>
 * 
 * <p>
 * If successful, your {@link AdListener#onAdLoaded(AdResponse)} method is called with the {@link AdResponse} object.
 */
public class VerveAdApi {

	private final Context context;

	private HttpClient httpClient;

	private LocationHandler locationFinder;

	private Location location;

	private SharedPreferences preferences;

	private String baseAdUrl;

	/**
	 * Shared by inline queries, ad loads and beacons, and each takes incrementAndGet, so ids from
	 * one instance never repeat.
	 */
	private AtomicLong requestCounter = new AtomicLong();

	private List<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

	public VerveAdApi(Context context)
	{
		this.context = context;
		// Request ids start from the current time
		requestCounter.set(System.currentTimeMillis());
		preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
		locationFinder = new LocationHandler(context);
	}

	/**
	 * Get the preferences where API stores the state
	 * 
	 * @return the preferences where API stores the state
	 */
	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	public String getBaseAdUrl()
	{
		return baseAdUrl;
	}

	public void setBaseAdUrl(String baseAdUrl)
	{
		this.baseAdUrl = baseAdUrl;
	}

	/**
	 * Set the stored device id on the request, together with whether it matches the Android id ("dm") or not ("v")
	 * 
	 * @param request
	 */
	@Deprecated
	private void applyDeviceParams(AdRequest request)
	{
		final DeviceIdStore deviceIdStore = new DeviceIdStore();
		final String deviceId = deviceIdStore.loadDeviceId(context, getPreferences());

		request.setOverrideUi(deviceId);

		final String overrideUis;
		if (deviceIdStore.matchesAndroidId(context, deviceId)) {
			overrideUis = "dm";
		} else {
			overrideUis = "v";
		}

		request.setOverrideUis(overrideUis);
	}

	/**
	 * Determine if the device is a tablet
	 * 
	 * @return true for tablet
	 */
	public boolean isTablet()
	{
		return AdUtils.isTablet(context);
	}

	/**
	 * Get a simple url query for an inline ad, suitable for appending to an inline js url.
	 * 
	 * @param request
	 * @return the query to be appended to the inline url after a '?' query start character
	 */
	public String getInlineAdUriQuery(AdRequest request)
	{
		// This cannot wait for an asynchronous location lookup because the query is returned at
		// once, so it falls back to the saved location. It still takes a request id, so the
		// counter advances here too.
		applyDeviceParams(request);

		AdvertisingIdStore idStore = new AdvertisingIdStore();
		idStore.setIdentifiersFromPrefs(request, preferences);

		if (!applyCachedLocation(request)) {
			request.setLocation(locationFinder.loadSavedLocation());
		}

		request.setInline(true);

		return request.createRequest(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), context).getURI().getRawQuery();
	}

	/**
	 * Get an ad based on the request
	 * 
	 * @param request
	 * @param listener
	 */
	public void getAd(final AdRequest request, final AdListener listener)
	{
		ensureHttpClient();

		applyDeviceParams(request);

		// Location priority is the request's own, then one given through setLocation, then a fresh
		// lookup. The ad still loads when the lookup yields null.
		if (!applyCachedLocation(request)) {
			locationFinder.requestLocation(new LocationGetListener() {
				@Override
				public void onLocationRequestFinished(Location loc)
				{
					if (loc != null) {
						request.setLocation(loc);
					}
					loadAd(request, listener);
				}
			});
		} else {
			loadAd(request, listener);
		}
	}

	/**
	 * Start loading an ad based on request and listener, with a new request id
	 * 
	 * @param request
	 * @param listener
	 */
	private void loadAd(AdRequest request, AdListener listener)
	{
		ClearingAdListener clearingAdListener = new ClearingAdListener(request, listener);
		AdLoadTask task = new AdLoadTask(baseAdUrl, String.valueOf(requestCounter.incrementAndGet()), clearingAdListener, context, preferences);
		task.setHttpClient(httpClient);
		// Recorded before execute so cancelRequest can find it. ClearingAdListener removes it when
		// a result arrives.
		pendingRequests.add(new PendingRequest(request, task));
		task.execute(request);
	}

	/**
	 * Apply cached locations to the request
	 * 
	 * @param request
	 * @return true if the request has a location
	 */
	private boolean applyCachedLocation(AdRequest request)
	{
		// A location already on the request is never overwritten.
		if (request.getLocation() == null && location != null) {
			request.setLocation(location);
		}
		return request.getLocation() != null;
	}

	/**
	 * Send a tracking beacon for a non-interstitial ad
	 * 
	 * @param baseTrackingUrl
	 * @param request
	 * @param adSize
	 */
	public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, AdSize adSize)
	{
		request.setAdSize(adSize);
		request.setInterstitial(false);
		fireTrackingBeacon(baseTrackingUrl, request);
	}

	/**
	 * Send a tracking beacon for an interstitial ad. Query parameters of the base ad url are copied onto the tracking url.
	 * 
	 * @param baseTrackingUrl the tracking url
	 * @param request
	 * @param adSize
	 * @see VerveAdApi#sendTrackingBeacon(String, com.garrotor.advert.AdRequest, com.garrotor.advert.AdSize)
	 */
	public void sendTrackingBeacon(String baseTrackingUrl, AdRequest request, FullscreenAdSize adSize)
	{
		request.setFullscreenAdSize(adSize);
		request.setInterstitial(true);
		fireTrackingBeacon(baseTrackingUrl, request);
	}

	/**
	 * Raw method for generating tracking beacons
	 * 
	 * @see VerveAdApi#sendTrackingBeacon(String, com.garrotor.advert.AdRequest, com.garrotor.advert.AdSize)
	 */
	void fireTrackingBeacon(String url, final AdRequest request)
	{
		ensureHttpClient();

		applyDeviceParams(request);

		// baseAdUrl must parse as a hierarchical URI, or getQueryParameterNames throws.
		Uri baseUri = Uri.parse(baseAdUrl);
		for (final String queryParam : getQueryParameterNames(baseUri)) {
			final String paramVal = baseUri.getQueryParameter(queryParam);
			if (paramVal != null && paramVal.length() > 0) {
				if (url.contains("?" + queryParam + "=") || url.contains("&" + queryParam + "=")) {
					// Pattern.quote and Matcher.quoteReplacement keep regex characters in the name
					// and value literal. Only the value after "name=" is replaced, up to the next
					// '?' or '&'.
					url = url.replaceAll("([?&]" + Pattern.quote(queryParam) + "=)[^?&]*", "$1" + Matcher.quoteReplacement(paramVal));
				} else {
					url += url.contains("?") ? "&" : "?";
					url += queryParam + "=" + paramVal;
				}
			}
		}

		// Effectively-final copy for the anonymous listener, since url is reassigned above.
		final String trackingUrl = url;
		if (!applyCachedLocation(request)) {
			locationFinder.requestLocation(new LocationGetListener() {
				@Override
				public void onLocationRequestFinished(Location loc)
				{
					if (loc != null) {
						request.setLocation(loc);
					}
					executeBeacon(trackingUrl, request);
				}
			});
		} else {
			executeBeacon(trackingUrl, request);
		}
	}

	private void executeBeacon(String url, AdRequest request)
	{
		TrackingBeaconTask task = new TrackingBeaconTask(url, String.valueOf(requestCounter.incrementAndGet()), context, preferences);
		task.setHttpClient(httpClient);
		task.execute(request);
	}

	/**
	 * Get query parameters from a Uri
	 * 
	 * @param uri
	 * @return the set of available query parameters
	 */
	private static Set<String> getQueryParameterNames(Uri uri)
	{
		if (uri.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}
		String query = uri.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}
		// Collects decoded names in first-seen order, and a repeated name is kept once. For
		// "a=1&b&c=&a=2" the result is a, b, c.
		Set<String> names = new LinkedHashSet<String>();
		int pos = 0;
		// The body always runs once, so an empty query yields a set holding one empty name. A
		// trailing '&' adds nothing, because pos then equals the length.
		do {
			int next = query.indexOf('&', pos);
			int end = (next == -1) ? query.length() : next;
			int separator = query.indexOf('=', pos);
			// An '=' beyond the next '&' belongs to a later pair, so this name runs to the '&'.
			if (separator > end || separator == -1) {
				separator = end;
			}
			String name = query.substring(pos, separator);

			names.add(Uri.decode(name));
			pos = end + 1;
		} while (pos < query.length());

		return Collections.unmodifiableSet(names);
	}

	/**
	 * Create an HttpClient and keep it if not yet created
	 */
	void ensureHttpClient()
	{
		// Created once, on first use. A client given through setHttpClient is kept, and setting
		// null makes the next call create a new one. Each task gets the client that is current
		// when it is created.
		if (httpClient == null) {
			httpClient = HttpClientFactory.createHttpClient();
		}
	}

	/**
	 * Set the location.
	 * 
	 * @param location
	 */
	public void setLocation(Location location)
	{
		this.location = location;
	}

	/**
	 * Request the location.
	 * 
	 * @param listener
	 *            Listener for the location
	 */
	public void requestLocation(LocationGetListener listener)
	{
		locationFinder.requestLocation(listener);
	}

	/**
	 * Return the httpClient that this API uses for communication
	 * 
	 * @return
	 */
	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	/**
	 * Set a new connection after a VerveAdApi was constructed. If none is set, the api creates its own.
	 * 
	 * @param httpClient
	 */
	public void setHttpClient(HttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	/**
	 * Try to cancel an ad request. The underlying http request will be aborted, but we don't guarantee the {@link AdListener} will not receive any
	 * events.
	 * 
	 * @param request
	 */
	public void cancelRequest(AdRequest request)
	{
		PendingRequest pendingRequest = null;
		for (PendingRequest pending : pendingRequests) {
			// Matched by identity, so the same AdRequest instance that was passed to getAd must be
			// used.
			if (pending.request == request) {
				pendingRequest = pending;
				pendingRequests.remove(pending);
				// cancel(false) does not interrupt the worker thread. AdLoadTask.onCancelled
				// aborts the HTTP request.
				pendingRequest.adTask.cancel(false);
				AdLog.debug("Ad request canceled");

				// Leaving right after remove keeps the iteration from continuing over a modified
				// list, which would throw ConcurrentModificationException.
				break;
			}
		}

		if (pendingRequest == null) {
			AdLog.warn("Could not cancel ad request. No such request in progress");
		}
	}

	private void removePendingRequest(AdRequest mRequest)
	{
		for (PendingRequest request : pendingRequests) {
			if (request.request == mRequest) {
				pendingRequests.remove(request);
				break;
			}
		}
	}

	/**
	 * An {@link AdListener} that clears the {@link PendingRequest} when it's done.
	 */
	private class ClearingAdListener implements AdListener
	{
		private AdRequest request;
		private final AdListener listener;

		public ClearingAdListener(AdRequest request, AdListener listener) {
			this.request = request;
			this.listener = listener;
		}

		@Override
		public void onAdLoaded(AdResponse response)
		{
			removePendingRequest(request);
			listener.onAdLoaded(response);
		}

		@Override
		public void onAdError(AdError error)
		{
			removePendingRequest(request);
			listener.onAdError(error);
		}

		@Override
		public void onNoAdReturned(AdResponse response)
		{
			removePendingRequest(request);
			listener.onNoAdReturned(response);
		}

		/**
		 * Not forwarded, and the pending entry stays in place.
		 */
		@Override
		public void onAdPageFinished()
		{
		}
	}

	/**
	 * Class for keeping track of active requests
	 */
	private static class PendingRequest
	{
		public PendingRequest(AdRequest request, AdLoadTask adTask) {
			this.request = request;
			this.adTask = adTask;
		}

		public AdRequest request;
		public AdLoadTask adTask;
	}
}
