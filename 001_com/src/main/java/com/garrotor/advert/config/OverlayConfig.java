package com.garrotor.advert.config;

import java.util.List;

/**
 * The network statistics section of the supplemental data.
 */
public class OverlayConfig extends BaseConfig2 {
	OverlayConfig() {
		super();
	}

	OverlayConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "networkStatistics";
	}

	@Override
	void loadValues() {
	}
}
