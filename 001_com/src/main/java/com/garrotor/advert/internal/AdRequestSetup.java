package com.garrotor.advert.internal;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.AdInfoLoader;
import com.garrotor.advert.collector.DeviceInfo;

/**
 * Gives a request the device's advertising id, sent as "ui", and its source, sent as "uis"
 * ("g" for a Google id, with "r" added when the user limits ad tracking). Reads the stored ad
 * info, so it runs off the main thread.
 */
public class AdRequestSetup {

    public void apply(BaseRequest request, Context context) {
        DeviceInfo info = AdInfoLoader.getAdInfo(context);
        if (!TextUtils.isEmpty(info.advertisingId) && !TextUtils.isEmpty(info.provider)) {
            request.setRequestId(info.advertisingId);
            request.setDeviceId(info.limitAdTracking ? info.provider + "r" : info.provider);
        }
    }
}
