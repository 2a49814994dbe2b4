package com.garrotor.advert.internal.video;

/**
 * Follows the lifecycle of the activity that shows a video: resumed, paused, and released when the
 * activity finishes.
 */
public interface PlaybackHandler {

    void resume();

    /**
     * @param userNavigation whether the user left the activity
     * @param finishing whether the activity is finishing
     * @param configChangeMask the activity's changing configurations
     */
    void pause(boolean userNavigation, boolean finishing, int configChangeMask);

    void release();
}
