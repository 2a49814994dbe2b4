package com.garrotor.advert.vast;

import androidx.annotation.NonNull;

import com.garrotor.advert.RepeatingTask;

import java.lang.ref.WeakReference;

/**
 * Tracks playback of one ad. On each onTick callback it reads the player position and reports
 * first quartile, midpoint and third quartile once each, both to the listener and to the ad's own
 * tracking. The ad is held weakly, so the tracker never keeps it alive.
 */
class ProgressTracker extends RepeatingTask implements PlaybackEventListener {
    interface QuartileListener {
        void onFirstQuartile();
        void onMidpoint();
        void onThirdQuartile();
        void onTick();
        void onStopped();
        void onDurationMismatch();
    }

    private WeakReference<PlaybackControls> adRef;
    private QuartileListener listener;
    private long durationMs;
    private long firstQuartileMs;
    private long midpointMs;
    private long thirdQuartileMs;

    private boolean firstQuartileDone;
    private boolean midpointDone;
    private boolean thirdQuartileDone;

    private boolean durationMismatchReported;

    ProgressTracker(@NonNull PlaybackControls ad, long durationMs, @NonNull QuartileListener listener) {
        adRef = new WeakReference<>(ad);
        this.listener =listener;
        ad.setPlaybackEventListener(this);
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
    public void onSizeChange(int width, int height) {

    }

    private void pollPosition() {
        // Without a positive duration there is nothing to compare against, so neither a tick nor a
        // mismatch is reported.
        if (!hasDuration()) {
            return;
        }
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            setDuration(1000);
            if (listener != null) {
                listener.onTick();
            }

            // A mismatch is reported at most once per tracker.
            if (durationMismatchReported) {
                return;
            }
            //Only compare when the player reports a positive duration
            boolean challengeDuration = ad.getDuration() > 0;

            // The tolerance is one second each way. With durationMs 30000, a player duration of
            // 31500 or 28500 is a mismatch, and 30800 is not.
            if (challengeDuration && (ad.getDuration() > durationMs + 1000 || ad.getDuration() < durationMs - 1000)) {
                if (listener != null) {
                    listener.onDurationMismatch();
                }
                durationMismatchReported = true;
            }

        }
    }

    private void onFirstQuartile() {
        stop();
        if (listener != null) {
            listener.onStopped();
        }
    }

    private void onMidpoint() {
        stop();
    }

    private void onThirdQuartile() {
        if (hasDuration() && adRef.get() != null) {
            setDuration(1000);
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
            ad.setPlaybackEventListener(this);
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
            return ad.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void postNext() {
        // Every postNext call stops the task and reports onStopped to the listener.
        onFirstQuartile();
    }

    @Override
    public void scheduleTask() {
        pollPosition();
    }

    @Override
    public void cancelTask() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onVolumeChange() {

    }

    @Override
    public void onError(VastError e) {

    }

    @Override
    public void onMidpointReached() {
        onMidpoint();
    }

    @Override
    public void onEnd() {

    }

    @Override
    public void onThirdQuartileReached() {
        onThirdQuartile();
    }

    @Override
    public void onSkip() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onTick() {
        //Integrated progress
        if (!hasDuration()) {
            return;
        }

        // Without a duration all thresholds are 0, so the guard above keeps every quartile from
        // firing on the first tick.
        PlaybackControls ad = adRef.get();
        if (ad != null) {
            long position = ad.getCurrentPosition();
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
