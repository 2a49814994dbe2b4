package com.garrotor.advert.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConfigLists {

	final Map<String, List<String>> groups = new HashMap();

	final List<String> items = new ArrayList();

	final List<String> extras = new ArrayList();

	ConfigSet config;

	boolean hasNoItems() {
		return this.items.isEmpty();
	}

}
