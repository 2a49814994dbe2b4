/*
 * Reads the "moat" flag from the viewability configuration during construction and exposes it
 * through isMoat. Only the value "1" enables it; any other value, or a missing key, leaves it
 * false.
 */
package com.garrotor.advert.configuration;

/** Moat flag is extracted from viewability_config in app config response */
public class ViewabilityConfig extends AbstractConfig{
    private static final String MOAT_KEY = "moat";
    public static final String VIEWABILITY_CONFIG = "viewability_config";

    boolean moatEnabled;

    ViewabilityConfig(String configStr) {
        super(configStr);
    }

    @Override
    void parse(String s) {
        moatEnabled = ConfigParser.getBoolean(s, MOAT_KEY, false);
    }

    @Override
    protected String getName() {
        return VIEWABILITY_CONFIG;
    }

    public boolean isMoat() {
        return moatEnabled;
    }
}
