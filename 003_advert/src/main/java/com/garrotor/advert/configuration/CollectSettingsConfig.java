package com.garrotor.advert.configuration;

import java.util.List;

public class CollectSettingsConfig extends CollectConfig {

    CollectSettingsConfig(List<String> include, List<String> exclude) {
        super("settings", include, exclude);
    }
}
