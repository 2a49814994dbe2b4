package com.garrotor.advert.config;

import java.util.List;

/**
 * The location section of the supplemental data.
 */
public class InterstitialConfig extends BaseConfig2 {
	InterstitialConfig() {
		super();
	}

	InterstitialConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "location";
	}

	@Override
	void loadValues() {
	}
}
