/*
 * Reads the session start timestamp and session id, both as strings that read "0" when unset, with
 * SessionData as the editor type.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class SessionSettings extends SettingsBase<SessionData> {

	SessionSettings(@NonNull Context context) {
		super(context, SessionData.class);
	}


	@Override
	String getPrefsName() {
		return "internal_session_settings";
	}

	@Override
	String getPrefsKey() {
		return "jhkdsajkl78";
	}

	public String getTimestamp() {
		return getStringValue("session_start_timestamp", "0", true);
	}

	public String getSessionId() {
		return getStringValue("Session.Id", "0", true);
	}
}
