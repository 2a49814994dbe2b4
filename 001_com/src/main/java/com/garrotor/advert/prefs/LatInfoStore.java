package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Store of the LAT info settings.
 *
 * NOTE: All methods call on to the super class and do NOT cache any data.
 *
 * @see com.garrotor.advert.prefs.SettingsBase
 */
public final class LatInfoStore extends SettingsBase<LatInfoEditor> {


    LatInfoStore(@NonNull Context context) {
        super(context, LatInfoEditor.class);
    }

    @Override
    String getPrefsName() {
        return "Settings.LatInfo";
    }

    @Override
    String getPrefsKey() {
        return "jklsdaf789";
    }

    /**
     * Gets the last known adid lat enabled status.
     */
    public boolean isLimitAdTracking() {
        // Defaults apply when nothing was saved or a value cannot be decoded: false here, "" for
        // the strings below.
        return getBooleanValue("LatEnabled", false, true);
    }

    /**
     * Gets the source of the adid (if any exists)
     */
    @NonNull
    public String getProvider() {
        return getStringValue("LatSource", "", true);
    }

    /**
     * Gets the lat id itself
     */
    @NonNull
    public String getAdvertisingId() {
        return getStringValue("LatDeviceId", "", true);
    }
}
