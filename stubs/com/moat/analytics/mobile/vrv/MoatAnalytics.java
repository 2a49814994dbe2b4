/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

import android.app.Application;
import android.util.Log;

/**
 * The SDK's start; its trackers work once it has started.
 */
public final class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    private Application application;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public synchronized void start(MoatOptions options, Application application) {
        this.application = application;
        if (options.loggingEnabled) {
            Log.d(MoatTracker.TAG, "started for " + application.getPackageName());
        }
    }

    synchronized boolean isStarted() {
        return application != null;
    }
}
