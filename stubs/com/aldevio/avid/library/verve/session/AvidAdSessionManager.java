/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.session;

/**
 * Entry point of the viewability library; the SDK reads the library version from it at start.
 */
public final class AvidAdSessionManager {
    /**
     * The release of the viewability library this stand-in stands for.
     */
    private static final String VERSION = "3.6.4";

    private AvidAdSessionManager() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
