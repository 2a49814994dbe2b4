package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the splash ad store, SplashAdSettings.
 */
public class SplashAdData extends DelegatingSettingsEditor {

	SplashAdData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Marks that a splash ad was shown in this session.
	 */
	@NonNull
	public SplashAdData setShown(boolean shown) {
		putBoolean("splashad_shown", shown, true);
		return this;
	}

	/**
	 * Stores the time of the last splash ad, which SplashAdSettings.getLastTime reads.
	 */
	@NonNull
	public SplashAdData setTime(long time) {
		putLong("splashad_last", time, true);
		return this;
	}
}
