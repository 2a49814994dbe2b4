package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.Job;
import com.garrotor.advert.JobWrapper;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

/**
 * The device location the SDK uses: the newest last known location of the providers the app may
 * use, with the SDK's location precision applied. Job 1001 refreshes it.
 */
public final class LocationService {

    @Nullable
    private static volatile Location lastLocation;

    private LocationService() {
    }

    public static void start(@NonNull Application application) {
        refresh(application);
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
     * @return the location, or null when no usable provider knows one
     */
    @Nullable
    public static Location getLastKnownLocation(@NonNull Context context) {
        if (lastLocation == null) {
            refresh(context);
        }
        return lastLocation;
    }

    public static void refreshStoredLocation(@NonNull Context context, @NonNull PrefsStore store) {
        refresh(context);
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
            lastLocation = AdUtils.applyLocationPrecision(best);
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
