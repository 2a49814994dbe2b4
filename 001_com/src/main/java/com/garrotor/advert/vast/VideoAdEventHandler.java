/*
 * Drives one video ad's playback and tracking for a VideoAdView. startAd sets up the view's player
 * controls: hidden controls, progress tracking, mute state, media source and optional autoplay.
 * PlaybackEventListener callbacks then fire VAST tracking URLs through UrlPinger and update the
 * view's progress indicator and size. A click fires the click trackers and opens the last
 * click-through URL. TrackingCallback fires each progress tracker list at most once and reports
 * completion. The flags started, closeEventSent and adFinished record what has already happened.
 */
package com.garrotor.advert.vast;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.InternalBrowserActivity;
import com.garrotor.advert.VerveLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view is held weakly as reference, and the same view is also held as the AdPlaybackListener,
 * so VideoAdView has to implement that interface.
 */
class VideoAdEventHandler extends WeakAdHolder<VideoAdView> implements PlaybackEventListener {
    private VideoAd videoAd;

    // Click URLs stored under key 0; the click through is the last one
    @Nullable
    private List<String> clickThroughUrls;

    /**
     * Points to the same view as reference and receives start and finish notices.
     */
    private WeakReference<AdPlaybackListener> listener;

    // Video start was handled
    private boolean started;

    // Close trackers were fired
    private boolean closeEventSent;

    // Ad finished display
    private boolean adFinished;

    // Ad player auto started
    private boolean playing;

    // List of trackers to be fired on click
    @Nullable
    private List<String> clickTrackers;

    /**
     * Exists only when the ad has a tracking map. It is detached and dropped by release.
     */
    private TrackingCallback adTrackingController;

    /**
     * Click map key 1 supplies the click trackers and key 0 the click-through URLs. Either stays
     * null when the map or its key is missing.
     */
    VideoAdEventHandler(VideoAdView view, @NonNull VideoAd ad) {
        super(view);
        videoAd = ad;
        listener = new WeakReference<>(view);
        HashMap<Integer, List<String>> urls = ad.getClicksByType();
        if (urls != null) {
            clickTrackers = urls.get(1);
            clickThroughUrls = urls.get(0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    void startAd() {
        started = false;
        VideoAdView target = reference.get();
        if (target != null && videoAd != null) {
            PlaybackControls controller = target.getVideoPlayerController();
            if (controller != null) {
                controller.hideControls();

                Map<Integer, List<String>> trackingEvents = filterTrackingEvents(videoAd.getTrackingByEvent());
                if (trackingEvents != null) {
                    adTrackingController = new TrackingCallback(controller,
                            videoAd.getLinear().getDuration(), trackingEvents, videoAd.macros, listener.get());
                }

                controller.setMuted(!videoAd.isAllowAudioOnStart());

                controller.setVideoSource(videoAd.getMediaFile().getUrl());

                // Enable auto start
                if (videoAd.isAllowAutoPlay()) {
                    controller.startVideo();
                    playing = true;
                }
            }
        }
    }

    boolean isStarted() {
        return started;
    }

    boolean isAutoPlaying() {
        return playing;
    }

    @Nullable
    private Map<Integer, List<String>> filterTrackingEvents(@Nullable Map<Integer, List<String>> events) {
        if (events != null) {
            HashMap<Integer, List<String>> filteredEvents = new HashMap<>();

            List<String> data = events.get(1);
            if (data != null) {
                filteredEvents.put(1, data);
            }

            data = events.get(2);
            if (data != null) {
                filteredEvents.put(2, data);
            }

            data = events.get(3);
            if (data != null) {
                filteredEvents.put(3, data);
            }

            data = events.get(4);
            if (data != null) {
                filteredEvents.put(4, data);
            }

            data = events.get(5);
            if (data != null) {
                filteredEvents.put(5, data);
            }

            return filteredEvents;
        }

        return null;
    }

    @Override
    public void onPlaybackError(@NonNull VastError error) {
        adFinished = true;
        if (videoAd != null) {
            UrlPinger.fireVideoEvent(videoAd, error.getErrorCode());
        }

        // Dispatch ad finished event
        AdPlaybackListener target = listener.get();
        if (target != null) {
            target.onAdFinished();
        }
    }

    boolean isAdFinished() {
        return adFinished;
    }

    @Override
    public void onBufferingStarted() {
        // Set progress visibility
        setViewPlaying(true);
    }

    @Override
    public void onBufferingEnded() {
        // Hide progress
        setViewPlaying(false);
    }

    private void setViewPlaying(boolean visible) {
        VideoAdView target = reference.get();
        if (target != null) {
            target.setProgressVisible(visible);
        }
    }

    @Override
    public void onVideoStarted() {
        if (!started) {
            if (videoAd != null && videoAd.getBaseUriIds() != null && !videoAd.getBaseUriIds().isEmpty()) {
                // Fire start trackers
                UrlPinger.fireUriIds(videoAd.getBaseUriIds(), createMacros(), null);

                // Clear start trackers
                videoAd.getBaseUriIds().clear();
            }

            AdPlaybackListener target = listener.get();
            if (target != null) {
                target.onVideoStartSuccess();
            }

            started = true;
        }

        // Hide progress
        setViewPlaying(false);
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackCompleted() {
    }

    /**
     * Suppressed once the close trackers have been sent.
     */
    @Override
    public void onPaused() {
        firePauseTrackers();
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onResumed() {
        fireResumeTrackers();
    }

    @Override
    public void onMuted() {
        fireMuteTrackers();
    }

    @Override
    public void onUnmuted() {
        fireUnmuteTrackers();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Skipped for fixed-size media. The width and height come from the player view's own size,
        // so a mismatch with the media file only logs a warning after the resize.
        MediaFile mediaFile = videoAd.getMediaFile();
        if (!mediaFile.isFixedSize()) {
            VideoAdView target = reference.get();
            if (target != null) {
                target.resizePlayer(width, height);
            }

            if (width != mediaFile.getWidth() || height != mediaFile.getHeight()) {
                VerveLog.warn("VAST - Video player expecting different size.");
            }
        }
    }

    public void release() {
        if (adTrackingController != null) {
            adTrackingController.release();
            adTrackingController = null;
        }
    }

    private void firePauseTrackers() {
        // Stops pause trackers after close. Resume, mute and unmute trackers have no such check.
        if (!closeEventSent) {
            fireTrackers(VastConstants.TrackingEvents.PAUSE);
        }
    }

    private void fireResumeTrackers() {
        fireTrackers(VastConstants.TrackingEvents.RESUME);
    }

    private void fireMuteTrackers() {
        fireTrackers(VastConstants.TrackingEvents.MUTE);
    }

    private void fireUnmuteTrackers() {
        fireTrackers(VastConstants.TrackingEvents.UNMUTE);
    }

    void fireCloseTrackers() {
        if (!closeEventSent) {
            // closeEventSent makes this fire once and also blocks later firePauseTrackers
            // calls.
            fireTrackers(VastConstants.TrackingEvents.CLOSE);
            closeEventSent = true;
        }
    }

    /**
     * The list for the event may be null, and it is passed to UrlPinger as is.
     */
    private void fireTrackers(int event) {
        if (videoAd != null) {
            HashMap<Integer, List<String>> urls = videoAd.getTrackingByEvent();
            if (urls != null) {
                UrlPinger.fireUrls(urls.get(event), createMacros(), null);
            }
        }
    }

    @NonNull
    private Macros createMacros() {
        VideoAdView target = reference.get();
        long position = target != null ? target.getVideoPlayerController().getPosition() : 0;
        videoAd.macros.setContentPlayhead(position);
        return videoAd.macros;
    }

    /**
     * Reached from NativeVideoPlayer.dispatchAdClick. Trackers fire before the browser opens.
     */
    void onAdClicked() {
        fireClickTrackers();
        openClickThrough();
    }

    private void fireClickTrackers() {
        VideoAdView target = reference.get();
        if (target != null && clickTrackers != null) {
            UrlPinger.fireUrls(clickTrackers, createMacros(), null);
        }
    }

    private void openClickThrough() {
        VideoAdView target = reference.get();
        if (target != null && clickThroughUrls != null && !clickThroughUrls.isEmpty()) {

            // The click through is the last item in the list
            String url = clickThroughUrls.get(clickThroughUrls.size() - 1);

            if (!TextUtils.isEmpty(url)) {
                // Ensure the URL has the protocol
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                // Only notify if the URL was opened
                if (InternalBrowserActivity.open(target.getContext(), url) && target.onLeaveAppListener != null) {
                    target.onLeaveAppListener.onLeaveApplication();
                }
            }
        }
    }

    /**
     * Responsible for tracking video progress and firing tracking events.
     */
    private static class TrackingCallback implements ProgressTracker.QuartileListener {
        private ProgressTracker tracker;
        private Map<Integer, List<String>> trackers;
        private Macros macros;
        private WeakReference<AdFinishedListener> listener;

        TrackingCallback(@NonNull PlaybackControls controls, long videoDuration,
                            @NonNull Map<Integer, List<String>> events, Macros macros, AdFinishedListener listener) {
            trackers = events;
            tracker = new ProgressTracker(controls, videoDuration, this);
            this.listener = new WeakReference<>(listener);
            this.macros = new Macros(macros);
        }

        void release() {
            if (tracker != null) {
                tracker.detach();
                tracker = null;
            }

            if (trackers != null) {
                trackers.clear();
                trackers = null;
            }
        }

        /**
         * Fires the trackers stored for this quartile.
         * @param quartile key of the tracker list, from 1 to 5
         */
        private void fireProgressTrackers(@IntRange(from = 1, to = 5) int quartile) {
            if (trackers != null) {
                // Removing the list makes each key fire at most once. Once all present keys have
                // fired, the map is empty and release detaches the progress tracker, so later
                // calls find trackers null and do nothing.
                List<String> data = trackers.remove(quartile);
                if (data != null) {
                    macros.setContentPlayhead(tracker.currentPosition());
                    UrlPinger.fireUrls(data, macros, null);
                }

                // Clear if all trackers are reported
                if (trackers.isEmpty()) {
                    release();
                }
            }
        }

        @Override
        public void onStart() {
            fireProgressTrackers(VastConstants.TrackingEvents.START);
        }

        @Override
        public void onFirstQuartile() {
            fireProgressTrackers(VastConstants.TrackingEvents.FIRST_QUARTILE);
        }

        @Override
        public void onMidpoint() {
            fireProgressTrackers(VastConstants.TrackingEvents.MIDPOINT);
        }

        @Override
        public void onThirdQuartile() {
            fireProgressTrackers(VastConstants.TrackingEvents.THIRD_QUARTILE);
        }

        @Override
        public void onComplete() {
            // The finish notice is sent even when no COMPLETE trackers exist or the callback was
            // already released.
            fireProgressTrackers(VastConstants.TrackingEvents.COMPLETE);
            AdFinishedListener target = listener.get();
            if (target != null) {
                target.onAdFinished();
            }
        }

        @Override
        public void onDurationMismatch() {
            VerveLog.warn("VAST duration differs from the actual video duration.");
        }
    }

    interface AdPlaybackListener extends AdFinishedListener {
        /**
         * Video started playing
         */
        void onVideoStartSuccess();
    }

    interface AdFinishedListener {
        /**
         * Ad finished
         */
        void onAdFinished();
    }

}
