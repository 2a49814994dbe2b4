/*
 * Plays an ad video from a URL through ExoPlayer inside a PlayerView, exposes play, pause, seek,
 * volume and controls calls, and turns player events into numbered state codes. Each code goes
 * through dispatchEvent to every live registered PlaybackEventListener by a numeric switch, and
 * then to the tracker. The inner PlayerEventListener gets ExoPlayer callbacks and calls back into
 * this view through a weak reference. setVideoSource must run before startVideo, setPlayerControls
 * before the control calls do anything, and release at the end. Below API 21 a black-filled
 * surface view is added and later cleared by polling in waitForRender.
 */
package com.garrotor.advert.vast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.garrotor.advert.VerveLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as both the player and the event source: state changes made here and player callbacks both
 * go out through dispatchEvent.
 */
class NativeVideoPlayer extends PlayerView implements com.garrotor.advert.vast.AdPlayerAdapter.TimedPlayer, PlaybackControls,
        VideoPlayer {
    /**
     * Gets every dispatched code after the listeners, including codes that have no listener case.
     * It is built in initialize and set to null by release.
     */
    private AdPlayerAdapter tracker;
    /**
     * Created once in initialize and bound to this view by setPlayer. Most methods below act only
     * while it is non-null.
     */
    private SimpleExoPlayer player;
    // 0 - idle, 1 - paused, 2 - playing
    private int playbackState = 0;
    /**
     * Set only once setVideoSource has prepared a media source; startVideo does nothing until then.
     */
    private boolean hasSource;
    /**
     * Null until setPlayerControls runs. pause, play, showControls and hideControls do nothing
     * while it is null.
     */
    private PlayerControls controls;
    /**
     * release sets this to null, which also ends any waitForRender polling.
     */
    private PlayerEventListener playerListener;
    /**
     * Starts true, so the first READY mutes the player through setVolume(0, 0, true) unless
     * setMuted(false) ran before it.
     */
    private boolean muted = true;
    /**
     * Written by pauseVideo and used by resumeVideo, which then resets it to 0.
     */
    private long resumePosition = 0;
    /**
     * Receives key codes from unhandled key events on API 28+ and from onKeyEventPassed. It is
     * null after release.
     */
    private VolumeController<NativeVideoPlayer> keyHandler;

    /**
     * Held as Object and cast only inside API 28+ checks, so the listener type is referenced only
     * on those versions.
     */
    private Object keyListener;
    /**
     * Set only below API 21, together with surfaceView, and removed from the holder in release.
     */
    private MediaPlayerVideoPlayer.SurfaceCallback surfaceCallback;
    private VideoSurfaceView surfaceView;
    /**
     * Default only; initialize replaces it with the player config value.
     */
    private long controlsTimeout = 5000;
    /**
     * Weak references, so registering does not keep a listener alive. Collected entries are
     * skipped on dispatch but stay in the list. A listener may remove itself while an event is
     * dispatched.
     */
    private List<WeakReference<PlaybackEventListener>> listeners = new CopyOnWriteArrayList<WeakReference<PlaybackEventListener>>();

    public NativeVideoPlayer(Context context) {
        super(context);
        initialize();
    }

    /**
     * Returns false without calling super, so this view consumes no touches and PlayerView's own
     * touch handling never runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the touch reach the parent instead.
        return false;
    }

    /**
     * Runs once from the constructor. The tracker and key handler exist before the player is
     * built, so codes sent during setup have a tracker to reach.
     */
    private void initialize() {
        tracker = createTracker();
        keyHandler = new VolumeController<>(getContext(), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            keyListener = new OnUnhandledKeyEventListener() {
                @Override
                public boolean onUnhandledKeyEvent(View v, KeyEvent event) {
                    // Only key-down events are passed on. A null result from handleKeyEvent counts
                    // as not handled, so the event goes on to other handlers.
                    if (keyHandler != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        Boolean result = keyHandler.handleKeyEvent(event.getKeyCode());
                        if (result != null) {
                            return result;
                        }
                    }

                    return false;
                }
            };

            addOnUnhandledKeyEventListener((OnUnhandledKeyEventListener) keyListener);
        }

        // Replaces the 5000 ms default. onRenderStart passes this value to the controls.
        controlsTimeout = ConfigProvider.initialize().getTracking().getHideControlsAfter();

        playerListener = new PlayerEventListener(this);
        // Make sure the state is set
        playbackState = 0;

        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        // The built-in controller never pops up by itself; the PlayerControls given to setPlayerControls
        // are initialized on render start.
        setControllerAutoShow(false);
        // The listener is attached before setPlayer, so READY and ENDED callbacks are seen from
        // the first prepare.
        player.addListener(playerListener);

        // On these versions the player draws into a custom surface view that can paint itself
        // black, and it is given to the player directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            surfaceView = new VideoSurfaceView(this);
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null) {
                surfaceCallback = new MediaPlayerVideoPlayer.SurfaceCallback(surfaceView);
                holder.addCallback(surfaceCallback);
            }
            addView(surfaceView);
            player.setVideoSurfaceView(surfaceView);
        }

        setPlayer(player);
    }

    /**
     * Sends 4 (onPlaybackStopped) only when playback left idle at some point, so a player that
     * never started reports no stop.
     */
    private void resetPlaybackState() {
        if (playbackState != 0) {
            notifyState(4);
            playbackState = 0;
        }
    }

    /**
     * Order matters: listeners are cleared before resetPlaybackState, so its stop code 4 reaches
     * only the tracker, which is released after the player.
     */
    public void release() {
        // surfaceView was created under the same version check in initialize, so it is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null && surfaceCallback != null) {
                holder.removeCallback(surfaceCallback);
            }
            surfaceCallback = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && keyListener != null) {
            removeOnUnhandledKeyEventListener((OnUnhandledKeyEventListener) keyListener);
        }

        // Empties the list, so no later dispatch reaches any listener.
        listeners.clear();

        if (keyHandler != null) {
            keyHandler.release();
            keyHandler = null;
        }

        if (player != null) {
            resetPlaybackState();
            player.stop();
            player.release();
            player.removeListener(playerListener);
        }

        if (tracker != null) {
            tracker.release();
            tracker = null;
        }

        // With this null, a pending waitForRender pass ends without another post.
        playerListener = null;
    }

    @Override
    public void destroy() {
        // The same as release, with one extra stop beforehand.
        if (player != null) {
            player.stop();
        }

        release();
    }

    /**
     * Only listeners that are VideoAdEventHandler instances get onAdClicked. Collected references
     * give null, fail the instanceof check and are skipped.
     */
    @Override
    public void dispatchAdClick() {
        if (listeners != null) {
            for (WeakReference<PlaybackEventListener> listener : listeners) {
                if (listener != null) {
                    PlaybackEventListener target = listener.get();
                    if (target instanceof VideoAdEventHandler) {
                        ((VideoAdEventHandler) target).onAdClicked();
                    }
                }
            }
        }
    }

    @Override
    public void setVideoSource(String source) {
        // Wraps the URL in a progressive source and prepares the player. Nothing happens when
        // player is null, and hasSource then stays false.
        if (player != null) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    Util.getUserAgent(getContext(), "VerveAdSDK"));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(source));
            player.prepare(mediaSource);
            hasSource = true;
        }
    }

    @Override
    public void startVideo() {
        // Does nothing when a call has already set the state to playing or no source was prepared.
        // From idle (0) it sends 3 (onPlaybackStarted); from paused (1) it sends no code and only
        // restarts.
        if (player != null && hasSource && playbackState != 2) {
            player.setPlayWhenReady(true);
            if (playbackState == 0) {
                notifyState(3);
            }

            playbackState = 2;
        }
    }

    @Override
    public void pauseVideo() {
        // Acts only from playing. Code 6 is sent before the state changes, and the position is
        // saved before playWhenReady is cleared.
        if (player != null && playbackState == 2) {
            notifyState(6);
            playbackState = 1;
            resumePosition = getPosition();
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void resumeVideo() {
        // Works from idle or paused and does not check hasSource. For example, paused at 4200 ms,
        // it sends 7, seeks to 4200 and plays. From idle, resumePosition is 0, so it seeks to the
        // start.
        if (player != null && playbackState != 2) {
            playbackState = 2;
            notifyState(7);
            seekToPosition(resumePosition);
            player.setPlayWhenReady(true);
            resumePosition = 0;
        }
    }

    @Override
    public void closePlayer() {
        Context target = getContext();
        if (target instanceof Activity) {
            ((Activity) target).onBackPressed();
        }
    }

    @Override
    public void seekToPosition(long ms) {
        if (player != null) {
            if (player.getDuration() == C.TIME_UNSET) {
                ms = 0;
            } else {
                ms = Math.min(Math.max(0, ms), getDuration());
            }

            player.seekTo(ms);
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports playWhenReady, so it is also true while the player buffers or before it is
        // ready.
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public boolean isMuted() {
        // The key handler's state wins whenever it exists. The muted field is used only after
        // release has cleared the key handler.
        return keyHandler != null ? keyHandler.isMuted() : muted;
    }

    @Override
    public long getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void setVolume(float volume, int volumeIndex, @Nullable Boolean mute) {
        // A non-null mute is stored in muted and sent as 10 (true) or 11 (false). A null
        // mute sends 13 with the volume, which has no listener case and reaches only the tracker.
        if (player != null) {
            // The volume is applied before the code is sent, so listeners see the new level.
            player.setVolume(volume);
            if (mute != null) {
                muted = mute;
                notifyState(mute ? 10 : 11);
            } else {
                notifyVolume(volume);
            }
        }
    }

    @Override
    public void pause() {
        // These go through the controls, not the player, and do nothing until setPlayerControls has run.
        if (controls != null) {
            controls.pause();
        }
    }

    @Override
    public void play() {
        if (controls != null) {
            controls.play();
        }
    }

    @Override
    public long getDuration() {
        if (player != null) {
            // An unknown duration (C.TIME_UNSET) is reported as 0, which is also what
            // seekToPosition clamps to.
            return player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration();
        }

        return 0;
    }

    @Override
    public void showControls() {
        if (controls != null) {
            controls.showControls();
        }
    }

    @Override
    public void hideControls() {
        if (controls != null) {
            controls.hideControls();
        }
    }

    @Override
    public void addPlaybackListener(PlaybackEventListener listener) {
        // Duplicates are not checked. Adding the same listener twice creates two entries, and it
        // then receives each event twice.
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void removePlaybackListener(PlaybackEventListener listener) {
        // Compares by identity and removes only the first matching entry. Entries whose listener
        // was collected are never removed here. The copy-on-write list allows removal during this
        // loop.
        if (listener != null) {
            for (WeakReference<PlaybackEventListener> target : listeners) {
                if (target != null && target.get() != null && target.get() == listener) {
                    listeners.remove(target);
                    target.clear();
                    return;
                }
            }
        }
    }

    @Override
    public void setPlayerControls(PlayerControls controls) {
        this.controls = controls;
        controls.attachPlayer(this);
    }

    @Override
    public void activateVolumeControl() {
        if (keyHandler != null) {
            keyHandler.mute();
        }
    }

    @Override
    public void deactivateVolumeControl() {
        if (keyHandler != null) {
            keyHandler.unmute();
        }
    }

    /**
     * Changes only the field and not the player volume. It takes effect at the next READY or
     * render start, and isMuted ignores it while the key handler exists.
     */
    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void trackFirstQuartile() {
        if (tracker != null) {
            tracker.startAt(14);
        }
    }

    @Override
    public void trackMidpoint() {
        if (tracker != null) {
            tracker.startAt(15);
        }
    }

    @Override
    public void trackThirdQuartile() {
        if (tracker != null) {
            tracker.startAt(16);
        }
    }

    void notifyState(int state) {
        dispatchEvent(state, null, null, null, null);
    }

    void notifyError(ExoPlaybackException error) {
        dispatchEvent(2, error, null, null, null);
    }

    void notifyVolume(float volume) {
        dispatchEvent(13, null, null, null, volume);
    }

    void notifySize(int width, int height) {
        dispatchEvent(12, null, width, height, null);
    }

    /**
     * Each live listener is handled in list order, and then the tracker. Codes with no case, such
     * as 0, 13 or the quartiles, fall to default and reach only the tracker.
     */
    @SuppressLint("SwitchIntDef")
    private void dispatchEvent(int state, @Nullable ExoPlaybackException error, @Nullable Integer width, @Nullable Integer height,
                               @Nullable Float volume) {
        if (listeners != null) {
            for (WeakReference<PlaybackEventListener> listener : listeners) {
                if (listener != null) {
                    PlaybackEventListener target = listener.get();
                    if (target != null) {
                        // The mapping is purely numeric. For example, pauseVideo sends 6, which is
                        // delivered as onPaused, and resumeVideo sends 7, which is delivered as
                        // onResumed.
                        switch (state) {
                            case 1:
                                target.onPlaybackCompleted();
                                break;
                            case 2:
                                // Code 2 without an error object notifies no listener.
                                if (error != null) {
                                    target.onPlaybackError(new PlaybackErrorCode(error));
                                }
                                break;
                            case 3:
                                target.onPlaybackStarted();
                                break;
                            case 4:
                                target.onPlaybackStopped();
                                break;
                            case 5:
                                target.onVideoStarted();
                                break;
                            case 6:
                                target.onPaused();
                                break;
                            case 7:
                                target.onResumed();
                                break;
                            // Both buffering events are passed to the listener
                            case 8:
                                target.onBufferingStarted();
                                break;
                            case 9:
                                target.onBufferingEnded();
                                break;
                            case 10:
                                target.onMuted();
                                break;
                            case 11:
                                target.onUnmuted();
                                break;
                            case 12:
                                if (width != null && height != null) {
                                    target.onVideoSizeChanged(width, height);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // A non-null volume, sent only by notifyVolume with code 13, picks the two-argument
        // tracker call. All other codes use startAt.
        if (tracker != null) {
            if (volume != null) {
                tracker.start(state, volume);
            } else {
                tracker.startAt(state);
            }
        }
    }

    /**
     * Called from initialize, before the player exists.
     */
    public AdPlayerAdapter createTracker() {
        return AdPlayerAdapter.forPlayer(this);
    }

    @Override
    public void setVendors(List<String> keywords) {
        if (tracker != null) {
            tracker.setKeywords(keywords);
        }
    }

    /**
     * Holds the view weakly, so the player's listener list does not keep the view alive.
     * renderStarted belongs to this instance, so each player reports render start once.
     */
    private static class PlayerEventListener extends WeakAdHolder<NativeVideoPlayer> implements Player.EventListener {
        private boolean renderStarted;

        PlayerEventListener(NativeVideoPlayer player) {
            super(player);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            NativeVideoPlayer target = reference.get();
            if (target != null) {
                // Loading on sends 8 (onBufferingStarted) and loading off sends 9
                // (onBufferingEnded).
                target.notifyState(isLoading ? 8 : 9);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only READY and ENDED lead to any action. IDLE and BUFFERING are ignored.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    break;
                // Player is waiting
                case Player.STATE_BUFFERING:
                    break;
                // Player can start playing any time:
                case Player.STATE_READY:
                    NativeVideoPlayer target = reference.get();
                    if (target != null) {
                        // READY is reported again after each rebuffer or seek, so this block can
                        // run several times. setVolume(0, 0, true) sets the volume to 0 and leaves
                        // muted true.
                        target.notifyState(0);

                        // Mute video at start
                        if (target.muted) {
                            target.setVolume(0, 0, true);
                        }

                        // Notify about player size
                        if (target.getWidth() > 0 && target.getHeight() > 0) {
                            target.notifySize(target.getWidth(), target.getHeight());
                        }
                    }
                    // Checked even when the view was collected. onRenderStart fetches the view
                    // again itself.
                    if (playWhenReady) {
                        onRenderStart();
                    }
                    break;
                // Player has ended playing
                case Player.STATE_ENDED:
                    // Code 1 is delivered to listeners as onPlaybackCompleted.
                    target = reference.get();
                    if (target != null) {
                        target.notifyState(1);
                    }
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The error is dispatched first, so listeners see code 2 before the Activity is asked
            // to close.
            NativeVideoPlayer target = reference.get();
            if (target != null) {
                target.notifyError(error);
                target.closePlayer();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }

        /**
         * On its first call it starts the controls with the duration, hide timeout and mute flag,
         * then sends 5 (onVideoStarted). The flag is set even if the view was collected. Later
         * calls only start render polling below API 21.
         */
        private void onRenderStart() {
            if (!renderStarted) {
                NativeVideoPlayer target = reference.get();
                if (target != null) {
                    if (target.controls != null) {
                        // Initialize controls
                        target.controls.startPlayback(target.getDuration(), target.controlsTimeout, target.muted);
                    } else {
                        VerveLog.debug("NativeVideoPlayer - RENDER START - No " +
                                "player controls to initialize!");
                    }
                    target.notifyState(5);
                }

                renderStarted = true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NativeVideoPlayer target = reference.get();
                if (target != null) {
                    target.waitForRender();
                }
            }
        }
    }

    /**
     * Polls every second. Once playback is more than 1 s past the position recorded when the black
     * fill was enabled, the fill is turned off. For example, lastPosition 2000 and position 3100
     * stops the polling. Polling ends without a change once release has run.
     */
    private void waitForRender() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (surfaceView != null && playerListener != null) {
                if (getPosition() > surfaceView.getLastPosition() + 1000) {
                    surfaceView.toggleDraw(false);
                } else {
                    // The no-argument Handler uses the calling thread's Looper, and each pass
                    // posts one new check one second later.
                    Handler mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            waitForRender();
                        }

                    }, 1000);
                }
            }
        }
    }

    @Override
    public long getVideoDuration() {
        return getDuration();
    }

    @Override
    public void onKeyEventPassed(KeyEvent event) {
        // The handler's result is ignored here, unlike in the API 28+ unhandled-key listener.
        if (keyHandler != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            keyHandler.handleKeyEvent(event.getKeyCode());
        }
    }

    /**
     * Video surface used below API 21; when drawing is enabled it paints
     * itself black and remembers the playback position at that moment.
     */
    private static class VideoSurfaceView extends SurfaceView implements DrawToggleListener {
        /**
         * Weak, so the surface does not keep the player view alive.
         */
        private WeakReference<NativeVideoPlayer> controller;
        private Paint backgroundPaint = new Paint();
        private long lastPosition = 0;

        public VideoSurfaceView(NativeVideoPlayer player) {
            super(player.getContext());
            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setStyle(Paint.Style.FILL);
            controller = new WeakReference<NativeVideoPlayer>(player);
        }

        @Override
        public void toggleDraw(final boolean enabled) {
            // The change is posted to the calling thread's Looper, so it runs after the current
            // callback returns. Any throwable it raises is swallowed.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (enabled) {
                            NativeVideoPlayer target = controller.get();
                            if (target != null) {
                                lastPosition = target.getPosition();
                            }
                            // Clearing willNotDraw lets onDraw run, and invalidate asks for a
                            // repaint, so the black fill appears.
                            setWillNotDraw(false);
                            invalidate();
                        } else {
                            setWillNotDraw(true);
                        }
                    } catch (Throwable ex) {
                    }
                }

            });
        }

        long getLastPosition() {
            return lastPosition;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fills the whole surface black before the default drawing.
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            super.onDraw(canvas);
        }

    }

}
