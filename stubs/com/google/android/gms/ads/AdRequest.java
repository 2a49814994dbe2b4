/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, custom event mediation): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. The host app (or a
 * run) plays the Ads SDK: it calls the custom event and gets its callbacks through the listener.
 */
package com.google.android.gms.ads;

/**
 * The failure codes a custom event reports through onAdFailedToLoad.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
