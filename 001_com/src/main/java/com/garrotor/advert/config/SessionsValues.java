package com.garrotor.advert.config;

import java.util.List;

/**
 * The sessions section of the supplemental data.
 */
public class SessionsValues extends ValueSection {
	SessionsValues() {
		super();
	}

	SessionsValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "sessions";
	}

	@Override
	void loadValues() {
	}
}
