/*
 * Reads two location handler values: a flag under "DwellValue", returned by isRefreshNeeded and
 * false when unset, and an int under "FibonacciValue", 0 when unset.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationHandlerSettings extends SettingsBase<LocationHandlerData> {

	LocationHandlerSettings(@NonNull Context context) {
		super(context, LocationHandlerData.class);
	}

	@Override
	String getPrefsName() {
		return "LocationHandler.Settings";
	}

	@Override
	String getPrefsKey() {
		return "opewqrithj9";
	}

	public boolean isRefreshNeeded() {
		return getBooleanValue("DwellValue", false, true);
	}

	public int getFibonacciValue() {
		return getIntValue("FibonacciValue", 0, true);
	}
}
