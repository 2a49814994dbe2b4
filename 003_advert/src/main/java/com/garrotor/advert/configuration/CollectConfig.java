package com.garrotor.advert.configuration;

import java.util.List;

/**
 * A kind of supplemental data that the include/exclude lists of supp_data_config switch on or off
 * by name: on when included (or no include list is given) and not excluded.
 */
abstract class CollectConfig {
    private final boolean enabled;

    CollectConfig(String name, List<String> include, List<String> exclude) {
        enabled = (include == null || include.contains(name)) && (exclude == null || !exclude.contains(name));
    }

    public boolean isEnabled() {
        return enabled;
    }
}
