package com.garrotor.advert.configuration;

import android.text.TextUtils;

abstract class AbstractConfig {
    protected String configStr;

    AbstractConfig(String configStr) {
        this.configStr = configStr;
        // Runs before the subclass constructor body and field initializers, so parse() cannot rely
        // on subclass state set there.
        parse(configStr);
    }

    /**
     * Main method of derived classes it needs to parse string configuration and set up main values
     *
     * @param s - config as string in format param1=value,param2=value2......
     */
    abstract void parse(String s);

    /**
     * Name of the params config
     * @return - name of the config
     */
    protected abstract String getName();

    String getConfigStr() {
        return configStr;
    }

    @Override
    public String toString() {
        // Falls back to Object's form when configStr is null or empty.
        return !TextUtils.isEmpty(configStr) ? configStr : super.toString();
    }
}
