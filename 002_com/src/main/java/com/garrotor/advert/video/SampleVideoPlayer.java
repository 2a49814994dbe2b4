package com.garrotor.advert.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player {@link AdVideoView} uses when the app gives none: a {@link VideoView} with media
 * controls that tells its callbacks when it plays, pauses, resumes, fails and completes.
 */
public class SampleVideoPlayer extends VideoView implements VideoPlayer {

    private enum PlaybackState { STOPPED, PAUSED, PLAYING }

    private final List<PlayerCallback> callbacks = new ArrayList<PlayerCallback>(1);
    private final MediaController mediaController;
    private PlaybackState state = PlaybackState.STOPPED;

    public SampleVideoPlayer(Context context) {
        super(context);

        mediaController = new MediaController(context);
        mediaController.setAnchorView(this);
        enablePlaybackControls();

        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                state = PlaybackState.STOPPED;
                for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
                    callback.onCompleted();
                }
            }
        });

        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                state = PlaybackState.STOPPED;
                for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
                    callback.onError();
                }
                // Handled here, so VideoView shows no error dialog.
                return true;
            }
        });
    }

    @Override
    public void play() {
        start();
    }

    @Override
    public void start() {
        super.start();
        PlaybackState previous = state;
        state = PlaybackState.PLAYING;
        // Starting while playing reports nothing; after a pause it is a resume.
        for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
            if (previous == PlaybackState.STOPPED) {
                callback.onPlay();
            } else if (previous == PlaybackState.PAUSED) {
                callback.onResume();
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        state = PlaybackState.PAUSED;
        for (PlayerCallback callback : new ArrayList<PlayerCallback>(callbacks)) {
            callback.onPause();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        state = PlaybackState.STOPPED;
    }

    @Override
    public void enablePlaybackControls() {
        setMediaController(mediaController);
    }

    @Override
    public void disablePlaybackControls() {
        setMediaController(null);
    }

    @Override
    public void addPlayerCallback(PlayerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removePlayerCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }
}
