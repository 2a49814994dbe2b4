package com.garrotor.advert.internal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Logging facade of the support service and ad request code. Every call goes on to {@link AdLog},
 * so it prints as AdLog does: debug output is dropped, warnings and errors reach android.util.Log.
 */
public class Logger {
    private static final String LOG_TAG = "adcell";

    private Logger() {
    }

    public static void logDebug(String message) {
        AdLog.debug(message);
    }

    public static void logDebug(String tag, String message) {
        AdLog.debug(tag, message);
    }

    public static void logDebug(String tag, Throwable t) {
        AdLog.debug(tag, t);
    }

    /**
     * AdLog has no info level; info messages go to android.util.Log under AdLog's tag.
     */
    public static void logInfo(String message) {
        Log.i(LOG_TAG, message);
    }

    public static void logWarning(String message) {
        AdLog.warn(message);
    }

    public static void logWarning(String tag, String message) {
        AdLog.warn(tag, message);
    }

    public static void logWarning(String tag, Throwable t) {
        AdLog.warn(tag, t);
    }

    public static void logError(String message) {
        AdLog.error(message);
    }

    public static void logError(String tag, String message) {
        AdLog.error(tag, message);
    }

    public static boolean isDebugEnabled() {
        return AdLog.isDebug();
    }

    public static InputStream debugDump(String tag, InputStream inputStream) throws IOException {
        return AdLog.wrapStream(tag, inputStream);
    }
}
