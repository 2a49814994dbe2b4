package com.garrotor.advert.config;

/**
 * The "device_config" section: how often device data is collected (default 1 day).
 */
public class DeviceConfig extends IntervalConfig {

	DeviceConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 86400000L;
	}
}
