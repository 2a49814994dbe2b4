package com.garrotor.advert.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.collector.DeviceInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising info Google Play services holds for the device. Blocks, so it runs off
 * the main thread.
 */
public class AdInfoReader {

    /**
     * @return the info, or null when Play services gives none
     * @throws Exception when Play services is missing or fails
     */
    @WorkerThread
    @Nullable
    public DeviceInfo read(@NonNull Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.advertisingId = info.getId() != null ? info.getId() : "";
        deviceInfo.limitAdTracking = info.isLimitAdTrackingEnabled();
        deviceInfo.provider = "g";
        deviceInfo.hasAd = deviceInfo.limitAdTracking;
        return deviceInfo;
    }
}
