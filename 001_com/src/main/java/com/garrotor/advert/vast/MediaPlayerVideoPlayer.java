/*
 * Plays a video ad in a VideoView and turns MediaPlayer callbacks and its own play, pause, resume
 * and stop calls into numbered events. The inner PlayerListener receives the MediaPlayer callbacks
 * and calls back into the view through a weak reference. dispatch then sends each event to the
 * weakly held playback listeners and to the AdPlayerAdapter, while the quartile methods send
 * theirs to the adapter alone. A state int (0 stopped, 1 paused, 2 playing) gates the play
 * controls so repeated calls do nothing, and setVideoSource must run before startVideo plays
 * anything. releaseResources detaches the listeners and releases the adapter, the volume
 * controller and the MediaPlayer.
 */
package com.garrotor.advert.vast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.garrotor.advert.VerveLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class MediaPlayerVideoPlayer extends VideoView implements AdPlayerAdapter.MediaPlayerSource, DrawToggleListener, PlaybackControls {

    /**
     * Set by setPlayerControls; every controls call in this class is skipped while it is null.
     */
    private PlayerControls controls;
    /**
     * Made in init by createAdapter, which may return null; it receives every dispatched event and
     * the quartile events until releaseResources releases it and sets it to null.
     */
    private AdPlayerAdapter adapter;
    /**
     * Registered on the surface holder in init; when the surface is destroyed it turns the black
     * fill on through toggleDraw(true).
     */
    private SurfaceCallback surfaceCallback;
    /**
     * Installed through the superclass setters in init; releaseResources sets it to null, which
     * also ends checkRenderStart polling.
     */
    private PlayerListener playerListener;

    /**
     * Weak so the view does not keep listeners alive; collected entries are skipped in dispatch. A
     * listener may remove itself while an event is dispatched.
     */
    private List<WeakReference<PlaybackEventListener>> listeners = new CopyOnWriteArrayList<>();

    // Tracking variable to manage state
    private int state;
    /**
     * Set by setVideoSource and never reset; startVideo does nothing while it is false.
     */
    private boolean sourceSet;
    /**
     * Saved by pauseVideo and sought to by resumeVideo, which then resets it, so a resume after a
     * stop seeks to 0.
     */
    private long pausedPosition = 0;
    /**
     * Starts true, so onPrepared mutes the player at once; passed to the controls at render start,
     * and isMuted reads it once the volume controller is gone.
     */
    private boolean muted = true;
    private Paint backgroundPaint;
    /**
     * Filled in onPrepared; getMediaPlayer returns null before preparation or after the player is
     * collected.
     */
    private WeakReference<MediaPlayer> playerRef;
    private VolumeController<MediaPlayerVideoPlayer> volumeController;

    /**
     * The default is replaced in init by the configured hide-controls delay, which is handed to
     * the controls at the first render start.
     */
    private long renderDelay = 5000;
    /**
     * Playback position when the black fill was last turned on; checkRenderStart measures from it.
     */
    private long renderStartTime = 0;


    /**
     * Posts the change through a new Handler, which binds to the calling thread's Looper, so the
     * caller needs one. Turning the fill on records the current position and lets onDraw run;
     * turning it off sets willNotDraw so onDraw is skipped. Errors in the posted work are dropped.
     */
    @Override
    public void toggleDraw(final boolean show) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (show) {
                        renderStartTime = getPosition();
                        setWillNotDraw(false);
                        invalidate();
                    } else {
                        setWillNotDraw(true);
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Polls once a second until playback is more than 1000 ms past renderStartTime, then stops
     * drawing the black fill. If started at 4000 ms, the fill goes once the position passes 5000.
     * Polling ends without a change once releaseResources has run.
     */
    private void checkRenderStart() {
        if (this.playerListener == null) {
            return;
        }
        if (getPosition() > renderStartTime + 1000) {
            toggleDraw(false);
        } else {
            // Each poll schedules the next one 1000 ms later; only the playerListener check above
            // ends polling without a change.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkRenderStart();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the view's bounds with the black paint before the superclass draws; this runs only
        // while willNotDraw is false.
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), backgroundPaint);
        super.onDraw(canvas);
    }

    public MediaPlayerVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MediaPlayerVideoPlayer(Context context) {
        this(context, null, 0);
    }

    /**
     * The adapter is created before any player listener is installed, and the MediaPlayer
     * callbacks are bound last.
     */
    private void init() {
        // Set the adapter up to receive player events
        this.adapter = createAdapter();

        this.volumeController =  new VolumeController<>(getContext(), this);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.BLACK);
        this.backgroundPaint.setStyle(Paint.Style.FILL);

        // Set this view up ot receive draw toggle events
        this.surfaceCallback = new SurfaceCallback(this);
        final SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.addCallback(surfaceCallback);
        }

        // Set up players to receive notifications of playback events
        this.renderDelay = ConfigProvider.initialize().getTracking().getHideControlsAfter();
        this.playerListener = new PlayerListener(this);

        // Set the state initially stopped and bind player events to this class
        this.state = 0;

        // Uses the superclass setters because this class's own setters throw; one PlayerListener
        // handles completion, error, preparation and, from API 17, info.
        super.setOnCompletionListener(playerListener);
        super.setOnErrorListener(playerListener);
        super.setOnPreparedListener(playerListener);
        // VideoView.setOnInfoListener exists from API 17; below it onPrepared attaches the
        // listener to the MediaPlayer itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setOnInfoListener(playerListener);
        }
    }

    /**
     * Order matters: the playback listeners are cleared before stopVideo, so the stop event 4
     * reaches only the adapter, and the adapter is released last so that it still gets it. Nulling
     * playerListener also ends checkRenderStart polling.
     */
    public void releaseResources() {
        final SurfaceHolder holder = getHolder();
        if (holder != null && surfaceCallback != null) {
            holder.removeCallback(this.surfaceCallback);
        }
        this.surfaceCallback = null;
        this.playerListener = null;

        this.listeners.clear();

        super.setOnCompletionListener(null);
        super.setOnErrorListener(null);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setOnInfoListener(null);
        } else {
            super.setOnPreparedListener(null);
        }

        if (this.volumeController != null) {
            this.volumeController.release();
            this.volumeController = null;
        }

        stopVideo();

        // Releases the MediaPlayer saved in onPrepared if it is still reachable.
        MediaPlayer player = getMediaPlayer();
        if (player != null) {
            player.release();
        }

        if (this.adapter != null) {
            this.adapter.release();
            this.adapter = null;
        }
    }

    /**
     * Falls back to setVideoPath if parsing or setting the URI throws; sourceSet becomes true
     * either way.
     */
    @Override
    public void setVideoSource(String source) {
        try {
            setVideoURI(Uri.parse(source));
        } catch (Throwable t) {
            setVideoPath(source);
        }

        sourceSet = true;
    }

    /**
     * Acts only once a source is set and when not already playing. From stopped (0) it sends
     * started (3); from paused (1) it plays again without sending 3 or the resumed event 7.
     */
    @Override
    public void startVideo() {
        if (sourceSet && state != 2) {
            super.start();
            if (state == 0) {
                notifyEvent(3);
            }
            state = 2;
        }
    }

    /**
     * Sends event 4 and marks the state stopped before stopping the VideoView; does nothing when
     * already stopped.
     */
    private void stopVideo() {
        if (state != 0) {
            notifyEvent(4);
            state = 0;
            super.stopPlayback();
        }
    }

    /**
     * Acts only while playing: sends pause (6), then saves the position for resumeVideo, so a
     * pause at 12400 ms resumes at 12400 ms.
     */
    @Override
    public void pauseVideo() {
        if (state == 2) {
            notifyEvent(6);

            state = 1;
            this.pausedPosition = getPosition();
            super.pause();
        }
    }

    /**
     * Runs from paused or stopped without checking sourceSet. It seeks to the saved position
     * before starting, then clears it.
     */
    @Override
    public void resumeVideo() {
        if (state != 2) {
            state = 2;
            notifyEvent(7);

            seekToPosition(this.pausedPosition);
            super.start();
            this.pausedPosition = 0;
        }
    }

    /**
     * Leaves only when the view's context is an Activity, by running its back handling; otherwise
     * nothing happens.
     */
    @Override
    public void closePlayer() {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity)context).onBackPressed();
        }
    }

    @Override
    public boolean isPlaying() {
        // Reads the tracked state, not the MediaPlayer's own playing flag.
        return state == 2;
    }

    @Override
    public boolean isMuted() {
        return this.volumeController != null ? this.volumeController.isMuted() : this.muted;
    }

    @Override
    public void seekToPosition(long position) {
        // Casts to int because VideoView.seekTo takes int milliseconds.
        super.seekTo((int) position);
    }

    @Override
    public long getPosition() {
        return super.getCurrentPosition();
    }

    @Override
    public void setVolume(float volume, int volumeIndex, @Nullable Boolean mute) {
        // Does nothing until the MediaPlayer is prepared. A non-null mute sends mute (10)
        // or unmute (11); null reports the volume as event 13.
        MediaPlayer player = getMediaPlayer();
        if (player != null) {
            player.setVolume(volume, volume);

            if (mute != null) {
                this.muted = mute;
                notifyEvent(mute ? 10 : 11);
            } else {
                notifyVolume(volume);
            }
        }
    }

    /**
     * Resumes the attached controls' playback, not the video itself; disableControls below pauses
     * them the same way.
     */
    public void enableControls() {
        if (this.controls != null) {
            this.controls.resumePlayback();
        }
    }

    public void disableControls() {
        if (this.controls != null) {
            this.controls.pausePlayback();
        }
    }

    @Override
    public long getVideoDuration() {
        return super.getDuration();
    }

    @Override
    public void hideControls() {
        if (this.controls != null) {
            this.controls.hideControls();
        }
    }

    @Override
    public void showControls() {
        if (this.controls != null) {
            this.controls.showControls();
        }
    }

    /**
     * Null is ignored and duplicates are allowed; each stored copy gets every event.
     */
    @Override
    public void addPlaybackListener(PlaybackEventListener listener) {
        if (listener != null) {
            this.listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Matches by identity and removes only the first matching entry, then clears that reference.
     * Entries whose listener was collected are never removed here; they stay until
     * releaseResources clears the list.
     */
    @Override
    public void removePlaybackListener(PlaybackEventListener listener) {
        if (listener != null) {
            for (WeakReference<PlaybackEventListener> weakReference: this.listeners) {
                if (weakReference != null && weakReference.get() != null &&
                    weakReference.get() == listener) {
                    this.listeners.remove(weakReference);
                    weakReference.clear();
                    break;
                }
            }
        }
    }

    /**
     * Only listeners that are VideoAdEventHandler instances get the click; the rest are skipped.
     */
    @Override
    public void dispatchAdClick() {
        if (this.listeners != null) {
            for (WeakReference<PlaybackEventListener> weakReference: this.listeners) {
                if (weakReference != null) {
                    PlaybackEventListener listener = weakReference.get();
                    if (listener instanceof VideoAdEventHandler) {
                        ((VideoAdEventHandler)listener).onAdClicked();
                    }
                }
            }
        }
    }

    /**
     * controller must not be null; attachPlayer hands it this player.
     */
    @Override
    public void setPlayerControls(PlayerControls controller) {
        this.controls = controller;
        this.controls.attachPlayer(this);
    }

    /**
     * Calls VideoView's stopPlayback directly, which leaves state unchanged, so releaseResources
     * still sends stop (4) to the adapter when the video had been started.
     */
    @Override
    public void destroy() {
        stopPlayback();
        releaseResources();
    }

    /**
     * Mutes through the volume controller, and deactivateVolumeControl unmutes; both do nothing
     * after release.
     */
    @Override
    public void activateVolumeControl() {
        if (this.volumeController != null) {
            this.volumeController.mute();
        }
    }

    @Override
    public void deactivateVolumeControl() {
        if (this.volumeController != null) {
            this.volumeController.unmute();
        }
    }

    /**
     * Only sets the flag, with no volume change and no event; onPrepared and handleRenderStart
     * read it later.
     */
    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Quartile events go straight to the adapter as 14, 15 and 16; playback listeners never see
     * them.
     */
    @Override
    public void trackFirstQuartile() {
        if (this.adapter != null) {
            this.adapter.startAt(14);
        }
    }

    @Override
    public void trackMidpoint() {
        if (this.adapter != null) {
            this.adapter.startAt(15);
        }
    }

    @Override
    public void trackThirdQuartile() {
        if (this.adapter != null) {
            this.adapter.startAt(16);
        }
    }

    /**
     * The volume keys turned the sound on: the controls show it.
     */
    @Override
    public void pause() {
        if (this.controls != null) {
            this.controls.pause();
        }
    }

    /**
     * The volume keys turned the sound down to nothing: the controls show it.
     */
    @Override
    public void play() {
        if (this.controls != null) {
            this.controls.play();
        }
    }

    /**
     * The volume controller decides first; a null result means it did not handle the key, and
     * VideoView gets it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.volumeController != null) {
            Boolean result = this.volumeController.handleKeyEvent(keyCode);
            if (result != null) return result;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The four listener setters throw, so outside code cannot replace PlayerListener; this class
     * reaches the real setters through super.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Codes: 0 prepared, 1 completed, 3 started, 4 stopped, 5 video rendering started, 6 paused, 7
     * resumed, 8 and 9 buffering start and end, 10 muted, 11 unmuted; 2, 12 and 13 have their own
     * helpers below.
     */
    void notifyEvent(int event) {
        this.dispatch(event, null, null, null, null, null);
    }

    void notifyError(int errorType, int errorId) {
        this.dispatch(2, errorType, errorId, null, null, null);
    }

    void notifyVolume(float volume) {
        this.dispatch(13, null, null, null, null, volume);
    }

    void notifyVideoSize(int width, int height) {
        this.dispatch(12, null, null, width, height, null);
    }

    @SuppressLint("SwitchIntDef")
    private void dispatch(int event, @Nullable Integer errorType, @Nullable Integer errorId, @Nullable Integer width, @Nullable Integer height, @Nullable Float volume) {
        if (this.listeners != null) {
            for (WeakReference<PlaybackEventListener> weakReference: this.listeners) {
                if (weakReference != null) {
                    PlaybackEventListener listener = weakReference.get();
                    if (listener != null) {
                        switch (event) {
                            case 1: listener.onPlaybackCompleted(); break;
                            case 2:
                                if (errorType != null && errorId != null) {
                                    listener.onPlaybackError(new VastError(errorType, errorId));
                                }
                                break;
                            case 3: listener.onPlaybackStarted(); break;
                            case 4: listener.onPlaybackStopped(); break;
                            case 5: listener.onVideoStarted(); break;
                            case 6: listener.onPaused(); break;
                            case 7: listener.onResumed(); break;
                            case 8: listener.onBufferingStarted(); break;
                            case 9: listener.onBufferingEnded(); break;
                            case 10: listener.onMuted(); break;
                            case 11: listener.onUnmuted(); break;
                            case 12:
                                if (width != null && height != null) {
                                    listener.onVideoSizeChanged(width, height);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // The adapter gets every event
        if (this.adapter != null) {
            if (volume != null) {
                this.adapter.start(event, volume);
            } else {
                this.adapter.startAt(event);
            }
        }
    }

    /**
     * Kept weakly, like the reference it fills.
     */
    private void setPlayer(MediaPlayer player) {
        playerRef = new WeakReference<>(player);
    }

    @Override
    @Nullable
    public MediaPlayer getMediaPlayer() {
        return (playerRef != null && playerRef.get() != null) ? playerRef.get() : null;
    }

    /**
     * All later adapter uses check for null, so a null result just disables adapter events.
     */
    @Nullable
    public AdPlayerAdapter createAdapter() {
        return AdPlayerAdapter.forPlayer(this);
    }

    /**
     * The vendor list goes to the adapter as its keywords.
     */
    @Override
    public void setVendors(List<String> vendors) {
        if (this.adapter != null) {
            this.adapter.setKeywords(vendors);
        }
    }

    /**
     * Holds the view weakly; each callback skips the view's work once it is collected.
     */
    private static class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

        private WeakReference<MediaPlayerVideoPlayer> playerRef;
        /**
         * Set on the first render start; later render starts only poll to turn the black fill off.
         */
        private boolean renderStarted;

        PlayerListener(MediaPlayerVideoPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        private MediaPlayerVideoPlayer getPlayer() {
            return this.playerRef.get();
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            MediaPlayerVideoPlayer player = getPlayer();
            if (player != null) {
                player.notifyEvent(1);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            MediaPlayerVideoPlayer player = getPlayer();
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // The version check keeps rendering start as the trigger only from API 17;
                    // below it the end of buffering is used.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        handleRenderStart();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (player != null) {
                        player.notifyEvent(8);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (player != null) {
                        player.notifyEvent(9);
                    }
                    // Below API 17 the end of buffering stands in for the start of rendering.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        handleRenderStart();
                    }
                    break;
            }
            return true;
        }

        /**
         * The first call starts the controls with the duration, hide delay and mute flag, and
         * sends video started (5). Later calls, such as after surfaceDestroyed has turned the
         * black fill on, start checkRenderStart polling to turn it off. renderStarted is set even
         * when the view is already gone.
         */
        private void handleRenderStart() {
            if (! this.renderStarted) {
                MediaPlayerVideoPlayer player = getPlayer();
                if (player != null) {
                    if (player.controls != null) {
                        player.controls.startPlayback(player.getVideoDuration(), player.renderDelay, player.muted);
                    } else {
                        VerveLog.debug("NativeVideoPlayer - RENDER START - No player controls to initialize!");
                    }
                    player.notifyEvent(5);
                }
                this.renderStarted = true;
            } else {
                MediaPlayerVideoPlayer player = getPlayer();
                if (player != null) {
                    player.checkRenderStart();
                }
            }

        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int errorType, int errorId) {
            MediaPlayerVideoPlayer player = getPlayer();
            if (player != null) {
                player.notifyError(errorType, errorId);
                player.closePlayer();
            }

            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            MediaPlayerVideoPlayer player = getPlayer();
            if (player != null) {
                player.setPlayer(mediaPlayer);
                player.notifyEvent(0);

                if (player.muted) {
                    player.setVolume(0, 0, true);
                }

                // Report the video size now if it is known, else wait for it

                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                    player.notifyVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                } else {
                    // Registered only when the size is still unknown; onVideoSizeChanged then
                    // reports each later size as event 12.
                    mediaPlayer.setOnVideoSizeChangedListener(this);
                }

            }

            // Below API 17 the info listener is set on the media player directly
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mediaPlayer.setOnInfoListener(this);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            MediaPlayerVideoPlayer player = getPlayer();
            if (player != null) {
                player.notifyVideoSize(width, height);
            }
        }

    }

    /**
     * Holds the draw listener through WeakAdHolder's reference; only surface destruction acts,
     * turning the black fill on.
     */
    static class SurfaceCallback extends WeakAdHolder<DrawToggleListener> implements SurfaceHolder.Callback {

        SurfaceCallback(DrawToggleListener source) {
            super(source);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {}

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            DrawToggleListener source = reference.get();
            if (source != null) {
                source.toggleDraw(true);
            }
        }

    }

}
