package com.garrotor.advert.config;

public class DailyConfig extends IntervalConfig {

	DailyConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 86400000L;
	}

}
