package com.garrotor.advert.vast;

import java.util.List;

/**
 * Controls for a video ad player. The track methods only send tracking events and leave
 * playback unchanged.
 */
public interface PlaybackControls {

    void setVideoSource(String source);

    void startVideo();

    void pauseVideo();

    void resumeVideo();

    void closePlayer();
    boolean isMuted();
    void seekToPosition(long position);

    boolean isPlaying();

    long getPosition();
    long getVideoDuration();


    void hideControls();
    void showControls();
    void addPlaybackListener(PlaybackEventListener listener);
    void removePlaybackListener(PlaybackEventListener listener);

    void setPlayerControls(PlayerControls mediaController);

    // Destroy will attempt to clean up all open references
    void destroy();

    void activateVolumeControl();
    void deactivateVolumeControl();

    void setMuted(boolean muted);

    // Opens the ad's click-through
    void dispatchAdClick();

    void setVendors(List<String> vendors);

    void trackFirstQuartile();
    void trackMidpoint();
    void trackThirdQuartile();
}
