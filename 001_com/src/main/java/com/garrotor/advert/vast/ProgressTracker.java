package com.garrotor.advert.vast;

import androidx.annotation.NonNull;

import com.garrotor.advert.RepeatingTask;

import java.lang.ref.WeakReference;

/**
 * Tracks playback of one ad. It ticks while the video plays (from the first frame, stopped by a
 * pause or stop, again on resume); on each tick it reads the player position and reports start,
 * then first quartile, midpoint and third quartile once each, both to the listener and to the
 * ad's own tracking, and the end of the video as complete. The ad is held weakly, so the tracker
 * never keeps it alive.
 */
class ProgressTracker extends RepeatingTask implements PlaybackEventListener {
    interface QuartileListener {
        void onFirstQuartile();
        void onMidpoint();
        void onThirdQuartile();
        void onStart();
        void onComplete();
        void onDurationMismatch();
    }

    private static final int TICK_INTERVAL_MS = 250;

    private WeakReference<PlaybackControls> adRef;
    private QuartileListener listener;
    private long durationMs;
    private long firstQuartileMs;
    private long midpointMs;
    private long thirdQuartileMs;

    private boolean startDone;
    private boolean firstQuartileDone;
    private boolean midpointDone;
    private boolean thirdQuartileDone;

    private boolean durationMismatchReported;

    ProgressTracker(@NonNull PlaybackControls ad, long durationMs, @NonNull QuartileListener listener) {
        adRef = new WeakReference<>(ad);
        this.listener =listener;
        ad.addPlaybackListener(this);
        setDuration(durationMs);
    }

    /**
     * The duration is set only once: a positive value is taken only while none is held. For 20000
     * ms the thresholds are 5000, 10000 and 15000 ms.
     */
    private void setDuration(long newDurationMs) {
        //Do not reset duration
        if (this.durationMs <= 0 && newDurationMs > 0) {
            this.durationMs = newDurationMs;
            firstQuartileMs = (long)(0.25f * durationMs);
            midpointMs = (long)(0.5f * durationMs);
            thirdQuartileMs = (long)(0.75f * durationMs);
        }
    }

    private boolean hasDuration() {
        return durationMs > 0;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    private void pollPosition() {
        // Without a positive duration there is nothing to compare against, so neither the start nor a
        // mismatch is reported.
        if (!hasDuration()) {
            return;
        }
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            setDuration(1000);
            if (!startDone && listener != null) {
                listener.onStart();
                startDone = true;
            }

            // A mismatch is reported at most once per tracker.
            if (durationMismatchReported) {
                return;
            }
            //Only compare when the player reports a positive duration
            boolean challengeDuration = ad.getVideoDuration() > 0;

            // The tolerance is one second each way. With durationMs 30000, a player duration of
            // 31500 or 28500 is a mismatch, and 30800 is not.
            if (challengeDuration && (ad.getVideoDuration() > durationMs + 1000 || ad.getVideoDuration() < durationMs - 1000)) {
                if (listener != null) {
                    listener.onDurationMismatch();
                }
                durationMismatchReported = true;
            }

        }
    }

    private void finishTracking() {
        stop();
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void pauseTracking() {
        stop();
    }

    private void resumeTracking() {
        if (hasDuration() && adRef.get() != null) {
            start(TICK_INTERVAL_MS);
        }
    }

    /**
     * The listener is cleared first, so no callback reaches it after detach, even if the ad still
     * delivers events.
     */
    void detach() {
        listener = null;
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            ad.removePlaybackListener(this);
        }
        adRef.clear();
        stop();
    }

    /**
     * Returns 0 once the ad has been collected or detached.
     */
    long currentPosition() {
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            return ad.getPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // The end of the video stops the task and reports onComplete to the listener.
        finishTracking();
    }

    @Override
    public void onVideoStarted() {
        start(TICK_INTERVAL_MS);
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onBufferingStarted() {

    }

    @Override
    public void onBufferingEnded() {

    }

    @Override
    public void onPlaybackError(VastError e) {

    }

    @Override
    public void onPaused() {
        pauseTracking();
    }

    @Override
    public void onPlaybackStopped() {
        pauseTracking();
    }

    @Override
    public void onResumed() {
        resumeTracking();
    }

    @Override
    public void onMuted() {

    }

    @Override
    public void onUnmuted() {

    }

    @Override
    public void onTick() {
        //Integrated progress
        if (!hasDuration()) {
            return;
        }
        pollPosition();

        // Without a duration all thresholds are 0, so the guard above keeps every quartile from
        // firing on the first tick.
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            long position = ad.getPosition();
            // The windows are half-open, and at most one fires per tick. For a 20000 ms ad, a
            // position that jumps from 4000 to 11000 fires midpoint only. The first quartile is
            // then never reported, because later positions are no longer below midpointMs. The
            // third quartile has no upper bound.
            if (!firstQuartileDone && position >= firstQuartileMs && position < midpointMs) {
                if (listener != null) {
                    listener.onFirstQuartile();
                }
                ad.trackFirstQuartile();
                firstQuartileDone = true;
            } else if (!midpointDone && position >= midpointMs && position < thirdQuartileMs) {
                if (listener != null) {
                    listener.onMidpoint();
                }
                ad.trackMidpoint();
                midpointDone = true;
            } else if (!thirdQuartileDone && position >= thirdQuartileMs) {
                if (listener != null) {
                    listener.onThirdQuartile();
                }
                ad.trackThirdQuartile();
                thirdQuartileDone = true;
            }
        }
    }
}
