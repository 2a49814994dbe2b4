/*
 * Static logging helpers whose default tag is "adcell". The warn overloads and the two-string
 * error overload write through Android's Log, while the debug overloads, the throwable error
 * overload, setDebug and the ContentValues methods return without doing anything. Overloads
 * without a tag pass LOG_TAG on to their wider forms.
 */
package com.garrotor.advert.internal;

import android.content.ContentValues;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AdLog {
    private static final String LOG_TAG = "adcell";

    private static final boolean DEBUG = false;

    private AdLog() {
        // Utility class shouldn't be instantiated
    }

    public static void debug(String message) {
        debug(LOG_TAG, message);
    }

    public static void debug(String tag, String message) {
    }

    public static void debug(String tag, Throwable t) {
        debug(LOG_TAG, tag, t);
    }

    public static void debug(String logTag, String tag, Throwable t) {
    }

    /**
     * The tag argument becomes the message text of the log entry, and LOG_TAG is used as the
     * Android log tag.
     */
    public static void warn(String tag, Throwable t) {
        warn(LOG_TAG, tag, t);
    }

    public static void warn(String logTag, String tag, Throwable t) {
        Log.w(logTag, tag, t);
    }

    public static void warn(String message) {
        warn(LOG_TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        error(LOG_TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String logTag, String tag, Throwable t) {
    }

    /**
     * Returns the compile-time constant, and setDebug leaves it unchanged.
     */
    public static boolean isDebug() {
        return DEBUG;
    }

    /**
     * Hands back the same stream, so callers read from the original directly.
     */
    public static InputStream wrapStream(String tag, InputStream inputStream) throws IOException {
        return inputStream;
    }

    public static void setDebug(boolean debug) {
    }

    public static void debugValues(String logTag, ContentValues values) {
        
    }

    public static void warnValues(String logTag, ContentValues values) {
        
    }
}
