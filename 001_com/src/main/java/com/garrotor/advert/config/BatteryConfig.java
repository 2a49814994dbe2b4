package com.garrotor.advert.config;

import android.app.AlarmManager;

/**
 * The "battery_config" section: how often battery data is collected (default 1 hour).
 */
public class BatteryConfig extends IntervalConfig {

	BatteryConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return AlarmManager.INTERVAL_HOUR;
	}
}
