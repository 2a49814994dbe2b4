package com.garrotor.advert.config;

import java.util.List;

/**
 * The integration details section of the supplemental data.
 */
public class SkipConfig extends BaseConfig2 {
	SkipConfig() {
		super();
	}

	SkipConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "integrationDetails";
	}

	@Override
	void loadValues() {
	}
}
