package com.garrotor.advert.vast;

/**
 * Controls for a video ad player. In NativeVideoPlayer2 the notify methods only send tracking
 * events and leave playback unchanged.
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



    void notifySkipped();
    void notifyClicked();
    void notifyClosed();
}
