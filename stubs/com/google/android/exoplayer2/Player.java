/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    /**
     * Player state changes, given on the thread that prepared the player.
     */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onSeekProcessed();
    }

    /**
     * No media prepared, or stopped, or failed.
     */
    int STATE_IDLE = 1;
    /**
     * Preparing, or waiting for data.
     */
    int STATE_BUFFERING = 2;
    /**
     * Can play at once; plays while playWhenReady is set.
     */
    int STATE_READY = 3;
    /**
     * Played to the end.
     */
    int STATE_ENDED = 4;

    int DISCONTINUITY_REASON_SEEK = 1;

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getDuration();

    long getCurrentPosition();
}
