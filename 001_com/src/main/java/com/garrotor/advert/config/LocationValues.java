package com.garrotor.advert.config;

import java.util.List;

/**
 * The location section of the supplemental data.
 */
public class LocationValues extends ValueSection {
	LocationValues() {
		super();
	}

	LocationValues(List<String> include, List<String> exclude) {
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
