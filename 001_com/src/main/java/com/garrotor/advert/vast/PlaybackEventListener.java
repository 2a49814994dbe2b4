package com.garrotor.advert.vast;

/**
 * Receives a player's events. Each method stands for one event code, which is what the players
 * send and what the viewability adapters receive.
 */
interface PlaybackEventListener {
    /** 1: playback reached the end. */
    void onPauseRequested();

    /** 2: playback failed. */
    void onVideoComplete(VastError error);

    /** 3: playback was started from the stopped state. */
    void onPlayRequested();

    /** 4: playback was stopped. */
    void onBackPressed();

    /** 5: the first frame was rendered. */
    void onVideoStarted();

    /** 6: playback was paused. */
    void onResumed();

    /** 7: playback was resumed. */
    void onExpandRequested();

    /** 8: buffering started. */
    void onBufferingStarted();

    /** 9: buffering ended. */
    void onBufferingEnded();

    /** 10: sound was muted. */
    void onCollapseRequested();

    /** 11: sound was unmuted. */
    void onMuteRequested();

    /** 12: the video size is known. */
    void onVideoSizeChanged(int width, int height);
}
