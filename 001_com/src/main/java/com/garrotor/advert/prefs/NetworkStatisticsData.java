package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the network statistics store. The key here must match the key
 * NetworkStatisticsSettings reads.
 */
public class NetworkStatisticsData extends DelegatingSettingsEditor {

	NetworkStatisticsData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public NetworkStatisticsData putDataStatistic(String key, String statistic) {
		putString("NetworkStatisticsDataStatistic" + key, statistic, true);
		return this;
	}
}
