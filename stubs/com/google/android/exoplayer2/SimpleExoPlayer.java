/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player on one android.media.MediaPlayer per prepared source. prepare sets the source and
 * prepares it asynchronously (BUFFERING, loading); once prepared the player is READY and plays
 * while playWhenReady is set; MediaPlayer's buffering turns it BUFFERING and back to READY; the
 * end of the media makes it ENDED; an error, stop or release makes it IDLE and drops the
 * MediaPlayer. Listeners hear of each change.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private ProgressiveMediaSource source;
    private SurfaceHolder surfaceHolder;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean loading;
    private float volume = 1f;
    /**
     * A seek asked for before the media was prepared; applied once it is.
     */
    private long pendingPositionMs;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The view the video is drawn on; null draws it nowhere.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = surfaceView != null ? surfaceView.getHolder() : null;
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(hasSurface() ? surfaceHolder : null);
        }
    }

    public void prepare(ProgressiveMediaSource mediaSource) {
        releaseMediaPlayer();
        source = mediaSource;
        pendingPositionMs = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onMediaPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(toException(what, extra));
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setLoading(true);
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setLoading(false);
                    setState(STATE_READY);
                }
                return false;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                onSeekProcessed();
            }
        });
        mediaPlayer.setVolume(volume, volume);
        if (hasSurface()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri(), mediaSource.getHeaders());
            setLoading(true);
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(ExoPlaybackException.createForSource(e));
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.createForUnexpected(e));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyStateChanged();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingPositionMs = positionMs;
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    /**
     * In milliseconds; C.TIME_UNSET until prepared or when MediaPlayer does not know it.
     */
    @Override
    public long getDuration() {
        if (!prepared) {
            return C.TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingPositionMs;
    }

    /**
     * 0 (silent) to 1 (full).
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void stop() {
        releaseMediaPlayer();
        setLoading(false);
        setState(STATE_IDLE);
    }

    /**
     * Frees the MediaPlayer and the surface; no event follows.
     */
    @Override
    public void release() {
        listeners.clear();
        setVideoSurfaceView(null);
        releaseMediaPlayer();
        loading = false;
        state = STATE_IDLE;
    }

    private void onMediaPrepared() {
        prepared = true;
        if (pendingPositionMs > 0) {
            mediaPlayer.seekTo((int) pendingPositionMs);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setLoading(false);
        setState(STATE_READY);
    }

    /**
     * A seek from the end plays on from the new position.
     */
    private void onSeekProcessed() {
        if (state == STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            }
            setState(STATE_READY);
        }
        for (EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setLoading(false);
        setState(STATE_IDLE);
    }

    /**
     * MediaPlayer's error codes by where they came from: a timeout or I/O failure is the source's
     * (an HTTP(S) one the HTTP data source's), bad or unsupported media the renderer's.
     */
    private ExoPlaybackException toException(int what, int extra) {
        String message = "MediaPlayer error " + what + ", " + extra;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return ExoPlaybackException.createForSource(new SocketTimeoutException(message));
            case MediaPlayer.MEDIA_ERROR_IO:
                String scheme = source != null ? source.getUri().getScheme() : null;
                return ExoPlaybackException.createForSource("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                        ? new HttpDataSource.HttpDataSourceException(message) : new IOException(message));
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return ExoPlaybackException.createForRenderer(new IllegalArgumentException(message));
            default:
                return ExoPlaybackException.createForUnexpected(new IllegalStateException(message));
        }
    }

    private boolean hasSurface() {
        return surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(loading);
            }
        }
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
