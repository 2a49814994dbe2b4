/*
 * Reads a stored location from the "verveapiloc" preferences, kept in two parallel key sets chosen
 * by isDwell through buildPrefixedKey. Latitude and longitude are strings that read "0" when
 * absent. Accuracy, vertical accuracy, speed and bearing are floats, and time and altitude are
 * longs, all defaulting to zero.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationProxySettings extends SettingsBase<LocationEditor> {

	LocationProxySettings(@NonNull Context context) {
		super(context, LocationEditor.class);
	}

	@Override
	String getPrefsName() {
		return "verveapiloc";
	}

	@Override
	String getPrefsKey() {
		return "asgnhbd789sa";
	}

	public String getLocProvider(boolean isDwell) {
		// An unset provider reads as "Storage".
		return getStringValue(buildPrefixedKey("LocProvider", isDwell), "Storage", true);
	}

	public String getLocLat(boolean isDwell) {
		return getStringValue(buildPrefixedKey("locLat", isDwell), "0", true);
	}

	public String getLocLong(boolean isDwell) {
		return getStringValue(buildPrefixedKey("locLong", isDwell), "0", true);
	}

	public boolean hasLocLong(boolean isDwell) {
		// Tells a stored "0" longitude apart from an absent one, which getLocLong reports the same
		// way.
		return hasKey(buildPrefixedKey("locLong", isDwell));
	}

	public float getLocAccuracy(boolean isDwell) {
		return getFloatValue(buildPrefixedKey("locAccuracy", isDwell), 0f, true);
	}

	public float getLocVerticalAccuracy(boolean isDwell) {
		return getFloatValue(buildPrefixedKey("locVerticalAccuracy", isDwell), 0f, true);
	}

	public long getLocTime(boolean isDwell) {
		return getLongValue(buildPrefixedKey("locTime", isDwell), 0L, true);
	}

	public float getLocSpeed(boolean isDwell) {
		return getFloatValue(buildPrefixedKey("locSpeed", isDwell), 0f, true);
	}

	public float getLocBearing(boolean isDwell) {
		return getFloatValue(buildPrefixedKey("locBearing", isDwell), 0f, true);
	}

	public long getLocAltitude(boolean isDwell) {
		return getLongValue(buildPrefixedKey("locAltitude", isDwell), 0L, true);
	}

	@NonNull
	static String buildPrefixedKey(@NonNull String key, boolean isDwell) {
		// Example: ("locLat", true) gives "LocationProxy_Dwell_locLat"; ("locLat", false) gives
		// "LocationProxy_locLat".
		return (isDwell ? "LocationProxy_Dwell_" : "LocationProxy_") + key;
	}
}
