package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the admin store, AdminSettings.
 */
public class AdminData extends DelegatingSettingsEditor {

	AdminData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}
}
