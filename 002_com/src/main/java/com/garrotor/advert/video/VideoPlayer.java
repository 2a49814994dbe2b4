package com.garrotor.advert.video;

/**
 * The player {@link AdVideoView} plays both the content and the ads on. It reports its playback
 * to the callbacks added, so the view can pass ad playback on to the ad SDK.
 */
public interface VideoPlayer {

    /**
     * Playback events of the player.
     */
    interface PlayerCallback {
        /**
         * Playback started from the beginning.
         */
        void onPlay();

        void onPause();

        /**
         * Playback went on after a pause.
         */
        void onResume();

        void onError();

        void onCompleted();
    }

    void play();

    void pause();

    void stopPlayback();

    void seekTo(int positionMs);

    int getCurrentPosition();

    /**
     * @return the duration in ms, or 0 or less while unknown
     */
    int getDuration();

    void setVideoPath(String path);

    void enablePlaybackControls();

    void disablePlaybackControls();

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);
}
