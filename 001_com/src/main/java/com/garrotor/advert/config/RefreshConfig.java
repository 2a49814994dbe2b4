package com.garrotor.advert.config;

import android.app.AlarmManager;

/**
 * The "refresh_config" section: how often the configuration is requested again (job 1000),
 * default once a day.
 */
public class RefreshConfig extends IntervalConfig {

	RefreshConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return AlarmManager.INTERVAL_DAY;
	}

	public long getRefreshInterval() {
		return getInterval();
	}

	public long getDelay() {
		return getInterval();
	}
}
