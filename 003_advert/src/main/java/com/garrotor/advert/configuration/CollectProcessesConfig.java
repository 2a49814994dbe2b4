package com.garrotor.advert.configuration;

import java.util.List;

public class CollectProcessesConfig extends CollectConfig {

    CollectProcessesConfig(List<String> include, List<String> exclude) {
        super("processes", include, exclude);
    }
}
