package com.garrotor.advert.config;

import java.util.List;

/**
 * The processes section of the supplemental data.
 */
public class CompanionConfig extends BaseConfig2 {
	CompanionConfig() {
		super();
	}

	CompanionConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "processes";
	}

	@Override
	void loadValues() {
	}
}
