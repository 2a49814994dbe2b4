package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the analytics store. Each key here must match the key its getter in AnalyticsSettings
 * reads.
 */
public class AnalyticsData extends DelegatingSettingsEditor {

	AnalyticsData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public AnalyticsData setAppVersionCode(int versionCode) {
		putInt("AppVersionCode", versionCode, true);
		return this;
	}

	@NonNull
	public AnalyticsData setTimestamp(long timestamp) {
		putLong("Timestamp", timestamp, true);
		return this;
	}

	@NonNull
	public AnalyticsData setRetryCount(int retries) {
		putInt("retry", retries, true);
		return this;
	}
}
