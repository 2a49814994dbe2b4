/*
 * Writes the limit-ad-tracking flag, its provider and the advertising id under the same keys
 * LatInfoStore reads, each value stored encoded. Every setter returns this so calls can be
 * chained.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the LAT info preferences store
 */
public class LatInfoEditor extends DelegatingSettingsEditor implements LatInfoContract {

    LatInfoEditor(@NonNull SettingsEditor delegate) {
        super(delegate);
    }

    public LatInfoEditor setLimitAdTracking(boolean enabled) {
        putBoolean("LatEnabled", enabled, true);
        return this;
    }

    public LatInfoEditor setProvider(String latSource) {
        putString("LatSource", latSource, true);
        return this;
    }

    public LatInfoEditor setAdvertisingId(String deviceId) {
        putString("LatDeviceId", deviceId, true);
        return this;
    }
}
