/*
 * Reports device facts for the "device" section: external storage presence, free internal and
 * external space in MB, OS version, model, Google Play services version and network operator name.
 * Each storage step is wrapped in its own try, so a failure there leaves that field as it was
 * while the remaining fields are still filled. External free space is measured only when external
 * storage was detected.
 */
package com.garrotor.advert.collector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.garrotor.advert.config.DeviceConfig;
import com.garrotor.advert.config.DeviceValues;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

class DeviceCollector extends Collector<DeviceValues> {
    /**
     * One lock shared by every instance of this collector, handed to the base class through
     * getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    DeviceCollector() {
    }

    DeviceCollector(Context context, long sessionId, DeviceValues config) {
        super(context, sessionId, config);
    }

    @Override
    protected String getName() {
        return "device";
    }

    @Override
    protected DataPayload createPayload() {
        DevicePayload payload = new DevicePayload(sessionId);
        // Presence is checked even when its own flag is off, because the external free-space step
        // depends on it. If the check throws, presence stays false and the field stays "N/A".
        boolean hasExternalStorage = false;
        payload.hasExternalStorage = "N/A";

        try {
            hasExternalStorage = hasExternalStorage();
            if (config.isExternalStorageEnabled()) {
                payload.hasExternalStorage = hasExternalStorage ? "1" : "0";
            }
        } catch (Exception ignored) {
        }

        try {
            // The ternary mixes a long and a String, so String.valueOf yields either the MB count
            // as text or "N/A". If the size query throws, this field is not assigned here.
            payload.internalFreeSpaceMb = String.valueOf(config.isInternalFreeSpaceEnabled() ? getInternalFreeSpaceMb() : "N/A");
        } catch (Exception ignored) {
        }

        try {
            // Needs both the flag and detected external storage; otherwise the result is "N/A".
            payload.externalFreeSpaceMb = String.valueOf(config.isExternalFreeSpaceEnabled() && hasExternalStorage ? getExternalFreeSpaceMb() : "N/A");
        } catch (Exception ignored) {
        }

        payload.osVersion = config.isOsVersionEnabled() ? getOsVersion() : "N/A";
        payload.deviceModel = config.isDeviceModelEnabled() ? getDeviceModel() : "N/A";
        payload.gmsVersion = config.isGmsVersionEnabled() ? getGmsVersion() : "N/A";

        payload.networkOperator = "N/A";
        if (config.isNetworkOperatorEnabled()) {
            String networkOperatorName = getNetworkOperatorName();
            if (!TextUtils.isEmpty(networkOperatorName)) {
                // Each run of characters that are neither letters, digits nor whitespace becomes
                // one space, whitespace runs collapse to one space, and the ends are trimmed.
                // Example: "Net-One (4G)" becomes "Net One 4G". A name made only of symbols ends
                // up empty, so the field keeps "N/A".
                networkOperatorName = networkOperatorName.replaceAll("[^\\p{L}0-9\\s]+", " ").replaceAll("\\s+", " ").trim();

                if (!TextUtils.isEmpty(networkOperatorName)) {
                    payload.networkOperator = networkOperatorName;
                }
            }
        }

        return payload;
    }

    @VisibleForTesting
    String getGmsVersion() {
        String gmsVersion = "N/A";
        try {
            // The result has the form "versionName - (versionCode)", for example "21.3 - (2100)".
            // Any failure, such as the package not being installed, keeps "N/A".
            String packageVersionName = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
            String packageVersionCode = String.valueOf(context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
            gmsVersion = packageVersionName + " - (" + packageVersionCode + ")";
        } catch (Exception ignored) {

        }

        return gmsVersion;
    }

    @VisibleForTesting
    String getNetworkOperatorName() {
        String networkOperatorName = null;
        try {
            // Returns null when the telephony service is missing or the call throws; createPayload
            // treats null like an empty name.
            networkOperatorName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception ignored) {
        }

        return networkOperatorName;
    }

    @Override
    Class getIntervalConfigClass() {
        return DeviceConfig.class;
    }

    @Override
    Class getSectionClass() {
        return DeviceValues.class;
    }

    @Override
    String getKey() {
        return "nmcvzjka564";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @SuppressLint("UsableSpace")
    @VisibleForTesting
    long getInternalFreeSpaceMb() throws Exception {
        final long byteMegabyte = 1024 * 1024;
        // Integer division rounds down to whole megabytes, so 5,000,000,000 bytes gives 4768.
        return Environment.getDataDirectory().getUsableSpace() / byteMegabyte;
    }

    @SuppressLint("UsableSpace")
    @VisibleForTesting
    long getExternalFreeSpaceMb() throws Exception {
        final long MEGABYTE = 1024 * 1024;
        // Only the first external files directory is measured. A null entry throws, and
        // createPayload catches that.
        return ContextCompat.getExternalFilesDirs(context, null)[0].getUsableSpace() / MEGABYTE;
    }

    @VisibleForTesting
    String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    @VisibleForTesting
    String getDeviceModel() {
        return Build.MODEL;
    }

    @VisibleForTesting
    boolean hasExternalStorage() throws Exception {
        // True only when at least two external locations are returned and the first two are both
        // non-null; a single location counts as no external storage.
        boolean state;
        // check if we have an SD card available
        File[] locations = ContextCompat.getExternalFilesDirs(context, null);
        /*
         * if there are two elements in the array returned by the above(one for each possible
         * location) then one of them might be null
         */
        state = (locations.length >= 2) && (locations[0] != null && locations[1] != null);
        return state;
    }

    @Override
    public int getType() {
        return 2001;
    }
}
