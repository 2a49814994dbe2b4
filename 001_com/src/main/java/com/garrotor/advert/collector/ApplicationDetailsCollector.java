/*
 * Gathers app-level details for the "applicationDetails" section: a bit mask of the permissions
 * the app declares, and a battery optimization state. createPayload reads the
 * ApplicationDetailsValues flags and fills an ApplicationDetailsPayload, writing "N/A" for each
 * disabled item. The battery state combines the mode from the SDK config's quota with a value from
 * the SDK settings store, and the quota mode takes precedence.
 */
package com.garrotor.advert.collector;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.ApplicationDetailsConfig;
import com.garrotor.advert.config.ApplicationDetailsValues;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.prefs.PrefsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class ApplicationDetailsCollector extends Collector<ApplicationDetailsValues> {
    /**
     * One lock shared by every instance of this collector, handed to the base class through
     * getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    ApplicationDetailsCollector() {
    }

    ApplicationDetailsCollector(Context context, long sessionId, ApplicationDetailsValues config) {
        super(context, sessionId, config);
    }

    @Override
    protected String getName() {
        return "applicationDetails";
    }

    @Override
    protected DataPayload createPayload() {
        ApplicationDetailsPayload payloadInst = new ApplicationDetailsPayload(sessionId);
        payloadInst.permissionMask = config.isPermissionMaskEnabled() ? getPermissionMask() : "N/A";
        payloadInst.batteryOptimization = config.isBatteryOptimizationEnabled() ? getBatteryOptimizationState() : "N/A";
        return payloadInst;
    }

    private String getBatteryOptimizationState() {
        // The settings-store value is used only when the quota reports -1. Example: quota -1 and
        // stored 0 gives "off", while a quota of 1 gives "on" whatever is stored. Any other
        // result, including -1 from both sources, maps to "paused".
        int mode = getBatteryOptimizationStatus();
        int state = getBatteryOptimizationMode(context);
        if (mode == -1) mode = state;
        if (mode == 1) return "on";
        if (mode == 0) return "off";
        return "paused";
    }

    @Override
    Class getIntervalConfigClass() {
        return ApplicationDetailsConfig.class;
    }

    @Override
    Class getSectionClass() {
        return ApplicationDetailsValues.class;
    }

    @Override
    String getKey() {
        return "hjklaasd789";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @VisibleForTesting
    String getPermissionMask() {
        // Each declared permission adds its own bit to the mask. Example: if only
        // ACCESS_COARSE_LOCATION (1) and ACCESS_NETWORK_STATE (64) are declared, the mask is 65
        // and "65" is returned; with none declared the result is "0".
        Map<String, Integer> permissions = new HashMap<>();
        permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
        permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, 2);
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
        permissions.put(Manifest.permission.RECEIVE_BOOT_COMPLETED, 8);
        permissions.put(Manifest.permission.ACCESS_WIFI_STATE, 16);
        permissions.put(Manifest.permission.WAKE_LOCK, 32);
        permissions.put(Manifest.permission.ACCESS_NETWORK_STATE, 64);
        permissions.put(Manifest.permission.BATTERY_STATS, 512);

        int mask = 0;
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            if (PermissionUtils.isPermissionDeclared(context, entry.getKey())) {
                mask |= entry.getValue();
            }
        }

        return String.valueOf(mask);
    }

    @Override
    public int getType() {
        return 2006;
    }

    @VisibleForTesting
    int getBatteryOptimizationMode(@NonNull Context context) {
        // Returns -1 when the SDK has no settings store; if the quota mode is also -1,
        // getBatteryOptimizationState reports "paused".
        PrefsStore prefStorage = VerveAdSDK.getSettingsStore(context);
        if (prefStorage != null) {
            return prefStorage.getSettings(context).getValue();
        }
        return -1;
    }

    @VisibleForTesting
    int getBatteryOptimizationStatus() {
        return VerveAdSDK.getConfig(context).getQuota().getMode();
    }
}
