/*
 * Keeps the geofencing settings in one private SharedPreferences file: an enable flag, a
 * limit-ad-tracking flag, a diagnostic-mode flag, a first-launch flag and the periods of the
 * query, sort and dispatch tasks. The effective enabled state is true only when the enable flag is
 * set and the limit-ad-tracking flag is not. setActiveGeofencingEnabled hands the work to a
 * background task. That task refreshes the limit-ad-tracking flag from the advertising ID client,
 * at most once every ten seconds, then stores the new enable flag. On first launch, or when the
 * effective state has changed, it broadcasts ENABLE or DISABLE and starts or stops the background
 * service.
 */
package com.garrotor.advert.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdvertisingIdStore;
import com.garrotor.advert.internal.PrefsHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class GeofenceSettings {

    /**
     * Every key in this class is stored in this one preferences file, opened in private mode.
     */
    private static final String PREFS_NAME                                 = "verveapi_geofence";

    private static final long   DEFAULT_QUERY_PERIOD                       = AlarmManager.INTERVAL_HALF_DAY;                           // 12 hours
    private static final long   DEFAULT_SORT_PERIOD                        = AlarmManager.INTERVAL_HOUR * 4;                           // 4 hours
    private static final long   DEFAULT_DISPATCH_PERIOD                    = AlarmManager.INTERVAL_FIFTEEN_MINUTES;                    // 15 min
    /**
     * Minimum gap in milliseconds between two advertising-info fetches: 10,000 ms.
     */
    private static final long   AD_INFO_MIN_INTERVAL                       = 10 * 1000;

    private static final String KEY_ACTIVE_ENABLED                         = "activeGeofencingEnabled";
    private static final String KEY_ACTIVE_LAT                             = "activeGeofencingLAT";

    /**
     * Used when the enable key has never been written, both in isActiveGeofencingEnabled and in
     * the sync task's comparison.
     */
    private static boolean      defaultActiveEnabled                       = true;

    //
    // setters and getters
    //

    public static void onActiveGeofencingEnabledStateChanged(Context context) {

        // Reads the effective state, so a stored enable flag of true still reports DISABLED while
        // the limit-ad-tracking flag is set.
        boolean enabled = isActiveGeofencingEnabled(context);

        AdLog.debug("GeofenceSettings - active geofencing state: " + (enabled ? "ENABLED" : "DISABLED"));

        GeofenceUtils.broadcastEvent(context, enabled ? GeofenceEvent.EventType.ENABLE : GeofenceEvent.EventType.DISABLE, null, null, null);

        GeofenceUtils.startOrStopGeofenceBackgroundService(context);

    }

    /**
     * Without fine-location permission nothing is written or broadcast and the stored flag stays
     * as it was. The task runs off the calling thread because fetching advertising info blocks.
     */
    public static void setActiveGeofencingEnabled(Context context, boolean enable) {

        if (AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            new AdInfoSyncTask(context, enable).execute();

        }

    }

    public static boolean isActiveGeofencingEnabled(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // For example, an enable flag of true with a limit-ad-tracking flag of true yields false,
        // and with no keys stored the result is the default, true.
        return prefs.getBoolean(KEY_ACTIVE_ENABLED, defaultActiveEnabled) && !(prefs.getBoolean(KEY_ACTIVE_LAT, false));

    }

    /**
     * Writes the raw flag only and sends no state-change notification; the sync task compares the
     * effective state before and after its writes to decide whether to notify.
     */
    public static void setActiveGeofencingLAT(Context context, boolean isLAT) {

        PrefsHelper.putBoolean(context, PREFS_NAME, KEY_ACTIVE_LAT, isLAT);

    }

    public static boolean getActiveGeofencingLAT(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs.getBoolean(KEY_ACTIVE_LAT, false);

    }

    public static void setDiagnosticMode(Context context, boolean enabled) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Writes and refreshes the location handlers only when the value actually changes, so
        // repeated calls with the same value do nothing.
        if (prefs.getBoolean("geofenceDiagnosticModeEnabled", false) != enabled) {

            PrefsHelper.putBoolean(context, PREFS_NAME, "geofenceDiagnosticModeEnabled", enabled);

            GeofenceLocationHandler.refreshAll();

        }

    }

    public static boolean isDiagnosticModeEnabled(Context context) {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("geofenceDiagnosticModeEnabled", false);

    }

    public static void setPeriodForQueryTask(Context context, long period) {

        // Zero and negative periods are rejected; the getter falls back to its default only when
        // no value has been stored.
        if (period <= 0) {

            throw new IllegalArgumentException("invalid period");

        }

        PrefsHelper.putLong(context, PREFS_NAME, "geofencePeriodForQueryTask", period);

    }

    public static long getPeriodForQueryTask(Context context) {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("geofencePeriodForQueryTask", DEFAULT_QUERY_PERIOD);

    }

    public static void setPeriodForSortTask(Context context, long period) {

        if (period <= 0) {

            throw new IllegalArgumentException("invalid period");

        }

        PrefsHelper.putLong(context, PREFS_NAME, "geofencePeriodForSortTask", period);

    }

    public static long getPeriodForSortTask(Context context) {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("geofencePeriodForSortTask", DEFAULT_SORT_PERIOD);

    }


    public static void setPeriodForDispatchEventsTask(Context context, long period) {

        if (period <= 0) {

            throw new IllegalArgumentException("invalid period");

        }

        PrefsHelper.putLong(context, PREFS_NAME, "geofencePeriodForDispatchEventsTask", period);

    }

    public static long getPeriodForDispatchEventsTask(Context context) {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("geofencePeriodForDispatchEventsTask", DEFAULT_DISPATCH_PERIOD);

    }

    static void setFirstLaunch(Context context, boolean enabled) {

        PrefsHelper.putBoolean(context, PREFS_NAME, "activeGeofencingFirstLaunch", enabled);

    }

    static boolean isFirstLaunch(Context context) {

        // Defaults to true, so until false is stored every sync task run sends the state-change
        // notification even when the state did not change.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("activeGeofencingFirstLaunch", true);

    }

    /**
     * Runs one enable or disable request. It reads and writes preferences and may notify state
     * listeners, all in the background.
     */
    private static final class AdInfoSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so that a pending task does not keep the Context alive; if the Context has
         * been collected the task returns without doing anything.
         */
        private WeakReference<Context> contextRef;
        private boolean                enable;

        public AdInfoSyncTask(Context context, boolean enable) {

            contextRef = new WeakReference<Context>(context);
            this.enable = enable;
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {

            Context context = contextRef.get();
            if (context == null) {

                return null;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            Calendar cal = Calendar.getInstance();
            // Captured before any write so that the change check at the end compares the effective
            // state before and after this run.
            boolean prevState = GeofenceSettings.isActiveGeofencingEnabled(context);

            // check if time's up to sync with google advertising client
            if (cal.getTimeInMillis() - prefs.getLong("lastAdInfoTimeStamp", 0) >= AD_INFO_MIN_INTERVAL) {

                // The timestamp is stored before the fetch, so a fetch that fails still counts
                // toward the ten-second limit. With nothing stored the last time reads as 0 and
                // the first run always fetches.
                PrefsHelper.putLong(context, PREFS_NAME, "lastAdInfoTimeStamp", cal.getTimeInMillis());

                AdvertisingIdStore idStore = new AdvertisingIdStore();
                AdvertisingIdClient.Info info = idStore.fetchAdvertisingInfo(context);
                // A null result, when no advertising info was obtained, is treated as tracking not
                // limited.
                boolean lat = (info != null && info.isLimitAdTrackingEnabled());

                //set google play limit ad tracking flag
                if (lat != prefs.getBoolean(KEY_ACTIVE_LAT, false)) {

                    GeofenceSettings.setActiveGeofencingLAT(context, lat);
                }

            }

            //// set enable flag in preferences..
            if (prefs.getBoolean(GeofenceSettings.KEY_ACTIVE_ENABLED, GeofenceSettings.defaultActiveEnabled) != enable) {

                // The raw enable flag is stored whatever the limit-ad-tracking flag holds, so the
                // effective state can stay false after enabling.
                PrefsHelper.putBoolean(context, PREFS_NAME, "activeGeofencingEnabled", enable);
            }

            // notify on first launch or when the effective state has changed
            if (isFirstLaunch(context) || prevState != GeofenceSettings.isActiveGeofencingEnabled(context)) {

                // Called on the background thread, so the broadcast and the service start or stop
                // also happen off the main thread.
                GeofenceSettings.onActiveGeofencingEnabledStateChanged(context);

            }

            return null;
        }

    }

}
