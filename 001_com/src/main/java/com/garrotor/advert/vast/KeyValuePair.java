/*
 * Holds one key string and one value string, both set once at construction.
 */
package com.garrotor.advert.vast;

class KeyValuePair {

    private String key;
    private String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
