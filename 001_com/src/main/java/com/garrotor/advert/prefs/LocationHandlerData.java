package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the location handler store. Each key here must match the key its getter in
 * LocationHandlerSettings reads.
 */
public class LocationHandlerData extends DelegatingSettingsEditor {

	LocationHandlerData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public LocationHandlerData setAttempts(int attempts) {
		putInt("FibonacciValue", attempts, true);
		return this;
	}

	@NonNull
	public LocationHandlerData setRefreshNeeded(boolean refreshNeeded) {
		putBoolean("DwellValue", refreshNeeded, true);
		return this;
	}
}
