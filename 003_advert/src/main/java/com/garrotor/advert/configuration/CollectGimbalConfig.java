package com.garrotor.advert.configuration;

import java.util.List;

public class CollectGimbalConfig extends CollectConfig {

    CollectGimbalConfig(List<String> include, List<String> exclude) {
        super("gimbal", include, exclude);
    }
}
