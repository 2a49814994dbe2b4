package com.garrotor.advert.config;

/**
 * The "demographics_config" section: how often demographic data is collected (default never).
 */
public class DemographicsConfig extends IntervalConfig {

	DemographicsConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}
}
