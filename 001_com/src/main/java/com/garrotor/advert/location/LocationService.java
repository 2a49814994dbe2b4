package com.garrotor.advert.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.Job;
import com.garrotor.advert.JobWrapper;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

/**
 * The device location the SDK uses: the newer of the stored location (LocationProxy's, which the
 * support service samples) and the last known location of the providers the app may use, with the
 * SDK's location precision applied; none without a location permission. Job 1001 refreshes it.
 */
public final class LocationService {

    @Nullable
    private static volatile Location lastLocation;

    private LocationService() {
    }

    /**
     * Reads the providers' last known location and starts the support service, whose location
     * proxy samples and stores the location (it starts only with a location permission).
     */
    public static void start(@NonNull Application application) {
        refresh(application);
        SupportServiceUtils.startSupportService(application);
    }

    public static void prefetch(@NonNull final Context context) {
        AdUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                refresh(context);
            }
        });
    }

    /**
     * @return the newer of the stored location and the providers' last known one, or null without
     * a location permission or when neither is known
     */
    @Nullable
    public static Location getLastKnownLocation(@NonNull Context context) {
        if (!AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !AdUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        if (lastLocation == null) {
            refresh(context);
        }
        Location location = lastLocation;
        Location stored = LocationProxy.getLocation(context);
        if (stored != null && (location == null || stored.getTime() > location.getTime())) {
            location = stored;
        }
        return AdUtils.applyLocationPrecision(location);
    }

    @Nullable
    public static Location getLastLocation(@NonNull Context context) {
        return getLastKnownLocation(context);
    }

    /**
     * Reads the providers' last known location and stores it when it is newer than the stored one.
     */
    public static void refreshStoredLocation(@NonNull Context context, @NonNull PrefsStore store) {
        if (refresh(context)) {
            Location location = lastLocation;
            Location stored = LocationProxy.getLocation(context);
            if (stored == null || location.getTime() > stored.getTime()) {
                LocationProxy.saveLocation(context, location);
            }
        }
    }

    public static JobWrapper<?, ?, ?, ?> create() {
        return new JobWrapper<>(new LocationJob());
    }

    @SuppressLint("MissingPermission")
    private static boolean refresh(@NonNull Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (AdUtils.isLocationProviderUsable(context, manager, provider)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (Exception e) {
                    // provider not available
                }
            }
        }
        if (best != null) {
            lastLocation = best;
        }
        return best != null;
    }

    static final class LocationResult implements Job.JobResult, Job.JobError {
    }

    private static final class LocationJob implements Job<Void, Job.Callback<LocationResult, LocationResult>> {
        @Override
        public int getJobType() {
            return 1001;
        }

        @Override
        public boolean execute(Context context, ConfigSet configSet, DeviceInfo deviceInfo, long startTimeMillis,
                               Job.Callback<LocationResult, LocationResult> callback) {
            if (refresh(context)) {
                callback.onSuccess(new LocationResult());
            } else {
                callback.onError(new LocationResult());
            }
            return true;
        }
    }
}
