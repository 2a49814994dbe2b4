package com.garrotor.advert.config;

import java.util.List;

/**
 * The heading section of the supplemental data.
 */
public class BeaconConfig extends BaseConfig2 {
	BeaconConfig() {
		super();
	}

	BeaconConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "heading";
	}

	@Override
	void loadValues() {
	}
}
