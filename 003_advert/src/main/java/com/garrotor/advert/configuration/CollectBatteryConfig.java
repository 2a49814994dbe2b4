package com.garrotor.advert.configuration;

import java.util.List;

public class CollectBatteryConfig extends CollectConfig {

    CollectBatteryConfig(List<String> include, List<String> exclude) {
        super("battery", include, exclude);
    }
}
