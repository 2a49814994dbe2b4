/*
 * Reads network statistics strings, each stored under "NetworkStatisticsDataStatistic" followed by
 * a suffix the caller supplies.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class NetworkStatisticsSettings extends SettingsBase<NetworkStatisticsData> {

	NetworkStatisticsSettings(@NonNull Context context) {
		super(context, NetworkStatisticsData.class);
	}

	@Override
	String getPrefsName() {
		return "NetworkStatistics";
	}

	@Override
	String getPrefsKey() {
		return "prfetg901gs";
	}

	/**
	 * Reads the stored data statistic for the given key suffix.
	 */
	public String getDataStatistic(String key) {
		// Example: key "Wifi" reads "NetworkStatisticsDataStatisticWifi"; an unset key gives "".
		return getStringValue("NetworkStatisticsDataStatistic" + key, "", true);
	}
}
