package com.garrotor.advert.config;

/**
 * The "integration_details_config" section: how often integration details are collected
 * (default never).
 */
public class QuotaConfig extends IntervalConfig {

	QuotaConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}
}
