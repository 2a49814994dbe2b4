package com.garrotor.advert.vast;

/**
 * Receives a player's events. Each method stands for one event code, which is what the players
 * send and what the viewability adapters receive.
 */
interface PlaybackEventListener {
    /** 1: playback reached the end. */
    void onPlaybackCompleted();

    /** 2: playback failed. */
    void onPlaybackError(VastError error);

    /** 3: playback was started from the stopped state. */
    void onPlaybackStarted();

    /** 4: playback was stopped. */
    void onPlaybackStopped();

    /** 5: the first frame was rendered. */
    void onVideoStarted();

    /** 6: playback was paused. */
    void onPaused();

    /** 7: playback was resumed. */
    void onResumed();

    /** 8: buffering started. */
    void onBufferingStarted();

    /** 9: buffering ended. */
    void onBufferingEnded();

    /** 10: sound was muted. */
    void onMuted();

    /** 11: sound was unmuted. */
    void onUnmuted();

    /** 12: the video size is known. */
    void onVideoSizeChanged(int width, int height);
}
