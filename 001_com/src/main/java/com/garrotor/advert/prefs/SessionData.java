package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the session store. The key here must match the key SessionSettings reads.
 */
public class SessionData extends DelegatingSettingsEditor {

	SessionData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Stores the session time: "0" while the app is in use, else the epoch seconds it went idle.
	 */
	@NonNull
	public SessionData putString(String timestamp) {
		putString("session_start_timestamp", timestamp, true);
		return this;
	}
}
