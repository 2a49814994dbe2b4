package com.garrotor.advert.config;

/**
 * The "integration_details_config" section: how often integration details are collected
 * (default never).
 */
public class IntegrationDetailsConfig extends IntervalConfig {

	IntegrationDetailsConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}
}
