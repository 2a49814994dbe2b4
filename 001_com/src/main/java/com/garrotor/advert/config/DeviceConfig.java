package com.garrotor.advert.config;

import android.app.AlarmManager;

/**
 * The "device_config" section: how often device data is collected (default 1 day).
 */
public class DeviceConfig extends IntervalConfig {

	DeviceConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return AlarmManager.INTERVAL_DAY;
	}
}
