/*
 * Reads the advertising identifier, the limited-ad-tracking flag and an ad notifications string
 * from the "verveapi" preferences. Writes go through AdIdEditorImpl, the editor class handed to
 * SettingsBase.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AdIdSettings extends SettingsBase<AdIdEditorImpl> {

	AdIdSettings(@NonNull Context context) {
		super(context, AdIdEditorImpl.class);
	}

	@Override
	String getPrefsName() {
		return "verveapi";
	}

	@Override
	String getPrefsKey() {
		return "hjsdgfhjk89";
	}

	@Nullable
	public String getGoogleId() {
		return getStringValue("g_id", null, true);
	}

	public boolean isLimitAdTracking() {
		return getBooleanValue("g_isLAT", false, true);
	}

	public String getAdNotifications() {
		return getStringValue("ad_notifications", "", true);
	}

	public boolean hasAdNotifications() {
		// getAdNotifications returns "" both for a stored empty string and for an absent key, so
		// use this to tell the two apart.
		return hasKey("ad_notifications");
	}
}
