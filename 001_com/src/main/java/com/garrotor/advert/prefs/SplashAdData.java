package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the splash ad store, SplashAdSettings.
 */
public class SplashAdData extends DelegatingSettingsEditor {

	SplashAdData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}
}
