/*
 * Lifecycle hooks a screen forwards to version-specific video handling.
 */
package com.garrotor.advert.internal.webvideo;

public interface VideoHandler {
    void onResume();
    void onPause(boolean isRetaining, boolean isFinishing, int changingConfigurations);
    void onDestroy();
}
