package com.garrotor.advert.config;

import java.util.List;

/**
 * The heading section of the supplemental data.
 */
public class HeadingValues extends ValueSection {
	HeadingValues() {
		super();
	}

	HeadingValues(List<String> include, List<String> exclude) {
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
