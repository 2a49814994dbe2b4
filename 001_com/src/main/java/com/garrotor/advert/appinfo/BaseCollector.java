/*
 * Base for payload collectors; holds the context and settings section that a subclass reads in
 * collect() to build upload text.
 */
package com.garrotor.advert.appinfo;

import android.content.Context;

import com.garrotor.advert.config.ValueSection;

abstract class BaseCollector<T extends ValueSection> {

    protected Context context;
    protected T settings;

    BaseCollector(Context context, T settings) {
        this.context = context;
        this.settings = settings;
    }

    abstract String collect() throws Exception;
}
