package com.garrotor.advert.configuration;

import java.util.List;

public class CollectLocationConfig extends CollectConfig {

    CollectLocationConfig(List<String> include, List<String> exclude) {
        super("location", include, exclude);
    }
}
