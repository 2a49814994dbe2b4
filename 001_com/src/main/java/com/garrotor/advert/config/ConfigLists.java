/*
 * Groups string lists by key, alongside separate names and extras lists and a ConfigSet reference.
 * isNamesEmpty checks only names.
 */
package com.garrotor.advert.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConfigLists {

	final Map<String, List<String>> listsByKey = new HashMap();

	final List<String> names = new ArrayList();

	final List<String> extras = new ArrayList();

	ConfigSet config;

	boolean isNamesEmpty() {
		return this.names.isEmpty();
	}

}
