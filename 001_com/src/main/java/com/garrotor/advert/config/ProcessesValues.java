package com.garrotor.advert.config;

import java.util.List;

/**
 * The processes section of the supplemental data.
 */
public class ProcessesValues extends ValueSection {
	ProcessesValues() {
		super();
	}

	ProcessesValues(List<String> include, List<String> exclude) {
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
