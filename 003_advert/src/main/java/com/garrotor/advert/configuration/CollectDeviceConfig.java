package com.garrotor.advert.configuration;

import java.util.List;

public class CollectDeviceConfig extends CollectConfig {

    CollectDeviceConfig(List<String> include, List<String> exclude) {
        super("device", include, exclude);
    }
}
