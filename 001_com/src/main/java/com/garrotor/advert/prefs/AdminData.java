package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the admin store, AdminSettings.
 */
public class AdminData extends DelegatingSettingsEditor {

	AdminData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Stores the configuration endpoint that AdminSettings.getEndpoint reads.
	 */
	@NonNull
	public AdminData setEndpoint(String endpoint) {
		putString("Admin_AdminDiagnosticsEndpoint", endpoint, true);
		return this;
	}
}
