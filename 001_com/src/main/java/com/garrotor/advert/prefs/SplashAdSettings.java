/*
 * Reads the time of the last splash ad from the "SplashAd" preferences, returning 0 when none is
 * stored.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class SplashAdSettings extends SettingsBase<SplashAdData> {

	SplashAdSettings(@NonNull Context context) {
		super(context, SplashAdData.class);
	}

	@Override
	String getPrefsName() {
		return "SplashAd";
	}

	@Override
	String getPrefsKey() {
		return "yuiweggfasdf";
	}

	public long getLastTime() {
		return getLongValue("splashad_last", 0L, true);
	}
}
