package com.garrotor.advert.configuration;

import java.util.List;

public class CollectHeadingConfig extends CollectConfig {

    CollectHeadingConfig(List<String> include, List<String> exclude) {
        super("heading", include, exclude);
    }
}
