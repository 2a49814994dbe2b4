package com.garrotor.advert.collector;

/**
 * One of the host app's own demographic values, a name with its value.
 */
class DemographicPair {
    final String name;
    final String value;

    DemographicPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
