/*
 * Reads analytics bookkeeping values (app version code, a timestamp and a retry count) from the
 * "Analytics" preferences. getData hands back the AnalyticsData editor from edit for writing them.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class AnalyticsSettings extends SettingsBase<AnalyticsData> {

	AnalyticsSettings(@NonNull Context context) {
		super(context, AnalyticsData.class);
	}

	@Override
	String getPrefsName() {
		return "Analytics";
	}

	@Override
	String getPrefsKey() {
		return "dsajkfjklwqe";
	}

	@NonNull
	public AnalyticsData getData(@NonNull Context context) {
		return edit(context);
	}

	public int getAppVersionCode() {
		// -1 marks a version code that was never stored.
		return getIntValue("AppVersionCode", -1, true);
	}

	public long getTimestamp() {
		return getLongValue("Timestamp", 0L, true);
	}

	public int getRetryCount() {
		return getIntValue("retry", 0, true);
	}
}
