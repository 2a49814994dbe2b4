package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.PrefsHelper;

/**
 * 
 * Settings for the advert attribution features
 *
 */
public class AdvAttributionSettings {

	private static final String PREFS_NAME = "verveapi_geofence";

	/**
	 * Defaults: 12 h = 43,200,000 ms for queries, 4 h = 14,400,000 ms for sorting, 15 min =
	 * 900,000 ms for dispatching events.
	 */
	private static final long DEFAULT_QUERY_PERIOD_MS = AlarmManager.INTERVAL_HOUR * 12;
	private static final long DEFAULT_SORT_PERIOD_MS = AlarmManager.INTERVAL_HOUR * 4;
	private static final long DEFAULT_DISPATCH_PERIOD_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	private static final String KEY_ENABLED = "activeGeofencingEnabled";
	
	private static final boolean DEFAULT_ENABLED = true;

	/** Disable or enable advert attribution */
	private static void setAdvAttributionEnabled(Context context, boolean enabled) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_ENABLED, enabled);
		editor.apply();
		
	}


	/**
	 * Check whether advert attribution is enabled or not (enabled, by default)
	 * 
	 * @return Boolean indicating whether advert attribution is enabled (or not)
	 */
	public static boolean isAdvAttributionEnabled(Context context) {

		// A stored server configuration always overrides the local preference.
		ConfigSet configuration = new ConfigLoader().getCachedConfig(context);

		if(configuration != null) {
			return configuration.getAdvAttributionConfig().isEnabled();
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_ENABLED, DEFAULT_ENABLED);
	}

	private static final String KEY_DIAGNOSTIC_ENABLED = "geofenceDiagnosticModeEnabled";

	/** Enable or disable diagnostic mode running for the geofence.  */
	private static void setDiagnosticMode(Context context, boolean enabled) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Location updates are restarted only on an actual change, not on repeated calls with the
		// same value.
		if (prefs.getBoolean(KEY_DIAGNOSTIC_ENABLED, false) != enabled) {

			PrefsHelper.putBoolean(context, PREFS_NAME, KEY_DIAGNOSTIC_ENABLED, enabled);

			// restart location updates
			GeofenceLocationHandler.restartAllLocationUpdates();
		}
	}

	/** Check if diagnostic mode is enabled (disabled by default) */
	public static boolean isDiagnosticModeEnabled(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getBoolean(KEY_DIAGNOSTIC_ENABLED, false);
	}

	private static final String KEY_PERIOD_FOR_QUERY_TASK = "geofencePeriodForQueryTask";

	/** Set the period for the query task in {@link VerveSupportService} */
	public static void setPeriodForQueryTask(Context context, long periodMs) {

		// The period must be positive; zero or negative values throw and nothing is stored.
		if (periodMs <= 0)
			throw new IllegalArgumentException("invalid period");

		PrefsHelper.putLong(context, PREFS_NAME, KEY_PERIOD_FOR_QUERY_TASK, periodMs);
	}

	/** Get the period for the query task in {@link VerveSupportService} */
	public static long getPeriodForQueryTask(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getLong(KEY_PERIOD_FOR_QUERY_TASK, DEFAULT_QUERY_PERIOD_MS);
	}


	private static final String KEY_PERIOD_FOR_SORT_TASK = "geofencePeriodForSortTask";

	/** Set the period for the sort task in {@link VerveSupportService} */
	public static void setPeriodForSortTask(Context context, long periodMs) {

		if (periodMs <= 0)
			throw new IllegalArgumentException("invalid period");

		PrefsHelper.putLong(context, PREFS_NAME, KEY_PERIOD_FOR_SORT_TASK, periodMs);
	}

	/** Get the period for the sort task in {@link VerveSupportService} */
	public static long getPeriodForSortTask(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getLong(KEY_PERIOD_FOR_SORT_TASK, DEFAULT_SORT_PERIOD_MS);
	}	

	private static final String KEY_PERIOD_FOR_DISPATCH_EVENTS_TASK = "geofencePeriodForDispatchEventsTask";

	/** Set the period for the dispatch events task in {@link VerveSupportService} */
	public static void setPeriodForDispatchEventsTask(Context context, long periodMs) {

		if (periodMs <= 0)
			throw new IllegalArgumentException("invalid period");

		PrefsHelper.putLong(context, PREFS_NAME, KEY_PERIOD_FOR_DISPATCH_EVENTS_TASK, periodMs);
	}

	/** Get the period for the dispatch events task in {@link VerveSupportService} */
	public static long getPeriodForDispatchEventsTask(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getLong(KEY_PERIOD_FOR_DISPATCH_EVENTS_TASK, DEFAULT_DISPATCH_PERIOD_MS);
	}	

	private static final String KEY_FIRST_LAUNCH = "activeGeofencingFirstLaunch";

	// Do not use - internal method for managing saved regions between SDK launches
	static void setFirstLaunch(Context context, boolean set) {

		PrefsHelper.putBoolean(context, PREFS_NAME, KEY_FIRST_LAUNCH, set);
	}

	static boolean isFirstLaunch(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
	}

	private static final String KEY_SERVER_URL = "geofenceServerUrl";

	/**
	 * Points the regions (waypoints) and events requests at another server: the built-in URL's
	 * path goes after this base URL. Null returns to the built-in server.
	 */
	public static void setServerUrl(Context context, String baseUrl) {

		PrefsHelper.putString(context, PREFS_NAME, KEY_SERVER_URL, baseUrl);
	}

	/** The built-in URL, or its path on the server set by {@link #setServerUrl}. */
	static String getServerUrl(Context context, String builtInUrl) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String baseUrl = prefs.getString(KEY_SERVER_URL, null);

		return baseUrl != null ? baseUrl + Uri.parse(builtInUrl).getPath() : builtInUrl;
	}
}
