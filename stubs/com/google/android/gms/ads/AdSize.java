/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, custom event mediation): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. The host app (or a
 * run) plays the Ads SDK: it calls the custom event and gets its callbacks through the listener.
 */
package com.google.android.gms.ads;

/**
 * A banner size in density-independent pixels.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
