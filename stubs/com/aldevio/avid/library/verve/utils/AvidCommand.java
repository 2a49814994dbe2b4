/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.utils;

/**
 * The JavaScript commands sent to a session's bridge object in its WebView.
 */
public final class AvidCommand {
    private static final String BRIDGE = "avidbridge";

    private AvidCommand() {
    }

    public static String setNativeViewState(String nativeViewState) {
        return "if (window." + BRIDGE + " !== undefined) { " + BRIDGE + ".setNativeViewState(" + nativeViewState + "); }";
    }
}
