/*
 * Reads the admin diagnostics endpoint from the "Admin" preferences, with AdminData as the editor
 * type; getEndpoint returns null when no endpoint is stored.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AdminSettings extends SettingsBase<AdminData> {

	AdminSettings(@NonNull Context context) {
		super(context, AdminData.class);
	}

	@Override
	String getPrefsName() {
		return "Admin";
	}

	@Override
	String getPrefsKey() {
		return "nmcvnm908";
	}

	@Nullable
	public String getEndpoint() {
		return getStringValue("Admin_AdminDiagnosticsEndpoint", null, true);
	}
}
