package com.garrotor.advert.config;

import java.util.List;

/**
 * The integration details section of the supplemental data.
 */
public class IntegrationDetailsValues extends ValueSection {
	IntegrationDetailsValues() {
		super();
	}

	IntegrationDetailsValues(List<String> include, List<String> exclude) {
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
