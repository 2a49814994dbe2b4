/*
 * Stores the raw source and parses it through the subclass during construction, before subclass
 * fields initialize; toString returns the source when it is not empty.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

public abstract class BaseConfig {
    protected final String source;

    BaseConfig(String source) {
        this.source = source;
        parse(source);
    }

    abstract void parse(String source);

    @Override
    public String toString() {
        return !TextUtils.isEmpty(source) ? source : super.toString();
    }
}
