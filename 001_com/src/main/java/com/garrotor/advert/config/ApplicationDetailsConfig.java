package com.garrotor.advert.config;

/**
 * The "application_details_config" section: how often application details are collected
 * (default never).
 */
public class ApplicationDetailsConfig extends IntervalConfig {

	ApplicationDetailsConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}
}
