/*
 * Hosts an ad video player inside a FrameLayout. An aspect-ratio container holds either the
 * ExoPlayer-based or the MediaPlayer-based player, with a PlayerControls overlay and a hidden
 * progress spinner above it. requestAd sends a VastRequester request whose RequestCallback calls
 * startPlayback on success. startPlayback replaces any earlier VideoAdEventHandler session,
 * attaches it to the player controller and starts the ad. While a request is pending, the
 * requestInProgress flag turns further requests and startAd calls into no-ops, and playback calls
 * go through a weakly held controller, doing nothing once it is gone.
 */
package com.garrotor.advert.vast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.CustomOptions;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.view.AspectRatioFrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class VideoAdView extends FrameLayout implements CustomOptions, VideoAdEventHandler.AdPlaybackListener, VideoPlayer {

    /**
     * Read only by startPlayback; when true, the playing ad id is written to Crashlytics through
     * reflection.
     */
    private static boolean crashlyticsEnabled = false;
    private AspectRatioFrameLayout videoContainer;
    private VideoAdEventHandler.AdPlaybackListener adFinishListener;
    /**
     * True from requestAdInternal until startPlayback finishes or the request fails. While true,
     * requestAd and startAd are ignored.
     */
    private boolean requestInProgress;
    /**
     * Cleared by each public requestAd. When non-empty, onAdFinished plays it as a new video
     * source instead of reporting the finish.
     */
    private String companionId;
    private VideoAdEventHandler adSession;
    private VideoAdListener adListener;
    /**
     * Null means unset. requestAdInternal turns null into true here and into false for
     * allowAudioOnStart, while onBackPressed treats null as allowed.
     */
    private Boolean allowAutoPlay;
    private Boolean allowAudioOnStart;
    private ProgressBar progressBar;
    private RequestCallback requestCallback;
    /**
     * A weak reference for an ad playback controller.
     */
    private WeakReference<PlaybackControls> playerControllerRef;
    /**
     * Set only for the ExoPlayer-based player below Android P, and onKeyEventPassed forwards key
     * events only through it.
     */
    private WeakReference<VideoPlayer> legacyPlayerRef;
    OnLeaveApplicationListener onLeaveAppListener;
    private String adKeyword;

    /**
     * Decides whether the test keyword overlay shows during playback. It is set from the keyword
     * on each request or passed into startAd.
     */
    private boolean testMode;

    public static void enableCrashLyticsReporting(boolean enabled) {
    }


    /**
     * True only when the ExoPlayer class loads and the tracking config enables it. Any Throwable
     * from the lookup, such as a missing library, falls back to the MediaPlayer-based player.
     */
    private boolean useExoPlayer() {
        boolean hasExoPlayer;
        try {
            Class.forName("com.google.android.exoplayer2.ExoPlayer");

            // if player is set up in the configuration, we want exoplayer used
            // otherwise, use the native mediaplayer
            hasExoPlayer = ConfigProvider.getConfig().getTracking().isExoPlayer();
        } catch (Throwable e) {
            hasExoPlayer = false;
        }

        return hasExoPlayer;
    }

    public VideoAdView(Context context) {
        super(context);
        setupViews(context, null, null);
    }

    public VideoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, null, null);
        // Attributes are applied after setupViews, so an ad_keyword set in XML overrides the
        // stored partner keyword.
        applyAttributes(attrs);
    }

    public VideoAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context, null, null);
        applyAttributes(attrs);
    }

    /**
     * Tries the res-auto namespace, then the library's package namespace, then the bare package
     * name. The first non-null value wins, and null means no namespace has the key.
     */
    private String readAttribute(AttributeSet attrs, String key) {
        String value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", key); // res-auto
        if (value == null) {
            value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", key); // lib-package
            if (value == null) {
                value = attrs.getAttributeValue("com.garrotor.advert", key);
            }
        }

        return value;
    }

    private void applyAttributes(AttributeSet attrs) {
        String adKeyword = readAttribute(attrs, "ad_keyword");
        if (!TextUtils.isEmpty(adKeyword)) {
            this.adKeyword = adKeyword;
        }
    }

    private void setupViews(Context context, View videoPlayer, PlaybackControls playbackControls) {
        // In the layout editor only a white 50dp placeholder is added, and draw paints the caption
        // over it.
        if (isInEditMode()) {
            View videoLayout = new View(context);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPx(getContext(), 50.0F));
            this.setBackgroundColor(Color.WHITE);
            addView(videoLayout, params);
        } else {
            String adKeyword = ServiceUtils.getStoredPartnerKeyword(context);
            if (!TextUtils.isEmpty(adKeyword)) {
                this.adKeyword = adKeyword;
            }
            videoContainer = new AspectRatioFrameLayout(context);
            addView(videoContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            PlayerControls controls = new PlayerControls(getContext());
            // With no player passed in, the chosen implementation serves as both the player view
            // and its playback controls. A caller-supplied player is not given the controls and
            // only gets the id that resizePlayer looks up.
            if (videoPlayer == null) {
                if (useExoPlayer()) {
                    NativeVideoPlayer player = new NativeVideoPlayer(context);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        legacyPlayerRef = new WeakReference<VideoPlayer>(player);
                    }
                    videoPlayer = player;
                    playbackControls = player;
                } else {
                    MediaPlayerVideoPlayer player = new MediaPlayerVideoPlayer(context);
                    videoPlayer = player;
                    playbackControls = player;
                }
                videoPlayer.setId(R.id.verve_video_player);
                playbackControls.setPlayerControls(controls);
            } else {
                videoPlayer.setId(R.id.verve_video_player);
            }

            // Child order sets the stacking: the player container at the bottom, the controls over
            // it, and the progress bar added last so it draws on top.
            videoContainer.addView(videoPlayer, 0, params);
            addView(controls, 1, params);

            playerControllerRef = new WeakReference<PlaybackControls>(playbackControls);
            setBackgroundColor(Color.BLACK);
            progressBar = new ProgressBar(context);
            progressBar.setVisibility(GONE);
            int size = AdUtils.dpToPx(context, 50.0F);
            addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode()) {
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(40.0F);
            String buffer = "Video will appear here";
            float textWidth = textPaint.measureText(buffer);
            // The baseline sits half the text height below the center, so the caption is centered
            // both horizontally and vertically.
            canvas.drawText(buffer, (getMeasuredWidth() - textWidth) / 2.0F, getMeasuredHeight() / 2.0F + Math.abs(textPaint.descent() + textPaint.ascent()) / 2.0F, textPaint);
        }
    }

    /**
     * Requests an ad to be played.
     *
     * @param videoAdRequest The ad type to be requested.
     */
    public void requestAd(@NonNull VideoAdRequest videoAdRequest, @Nullable VideoAdListener adListener) {
        this.companionId = null;
        // A call made while another request is pending is dropped, not queued.
        requestAdInternal(videoAdRequest, adListener);
    }

    /**
     * Requests an ad to be played.
     */
    public void requestAd(@NonNull VideoAdRequest videoAdRequest) {
        requestAd(videoAdRequest, null);
    }

    /**
     * Requests an ad to be played.
     */
    public void requestAd() {
        requestAd(new VideoAdRequest());
    }

    /**
     * Requests an ad to be played.
     */
    public void requestAd(@Nullable VideoAdListener adListener) {
        requestAd(new VideoAdRequest(), adListener);
    }

    void setVideoAdListener(@Nullable VideoAdListener adListener) {
        this.adListener = adListener;
    }

    void startAd(VideoAd videoAd, boolean testMode, VideoAdEventHandler.AdPlaybackListener adFinishListener) {
        startAd(videoAd, testMode, adFinishListener, false);
    }

    void startAd(VideoAd videoAd, boolean testMode, VideoAdEventHandler.AdPlaybackListener adFinishListener, boolean isInstreamTransition) {
        // Ignored while a request is pending; otherwise the given listener and test mode replace
        // the current ones before playback starts.
        if (!requestInProgress) {
            this.adFinishListener = adFinishListener;
            this.testMode = testMode;
            startPlayback(videoAd);
        }
    }

    private void requestAdInternal(@NonNull VideoAdRequest videoAdRequest, @Nullable VideoAdListener adListener) {
        if (!requestInProgress) {
            requestInProgress = true;
            // Defaults apply only when the setters were not called, and the resolved values are
            // kept for later requests.
            allowAutoPlay = allowAutoPlay != null ? allowAutoPlay : true;
            allowAudioOnStart = allowAudioOnStart != null ? allowAudioOnStart : false;
            String partnerKeyword = videoAdRequest.getPartnerKeyword();
            boolean isLocalAdKeyword = TextUtils.isEmpty(partnerKeyword);
            // A keyword in the request wins over the view's keyword, and the choice is written
            // back into the request so the requester sees it. Test mode is on only for the keyword
            // "adsdkexample", matched ignoring case.
            String keywordToUse = isLocalAdKeyword ? adKeyword : partnerKeyword;
            this.testMode = "adsdkexample".equalsIgnoreCase(keywordToUse);
            videoAdRequest.setPartnerKeyword(keywordToUse);
            VastRequester vastRequester = new VastRequester();
            // The callback holds this view and the listener weakly, so a pending request does not
            // keep them alive.
            requestCallback = new RequestCallback(this, adListener);
            this.adListener = adListener;
            vastRequester.requestAd(getContext(), videoAdRequest, allowAutoPlay, allowAudioOnStart, requestCallback);
        }
    }

    private void startPlayback(VideoAd videoAd) {
        if (crashlyticsEnabled) {
            try {
                Class crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
                Method method = crashlytics.getMethod("setString", new Class[]{String.class, String.class});
                method.invoke(null, "ACTIVE_VAST_AD_IDS", videoAd.getId());
            } catch (Exception ignored) {
            }
        }

        // The previous session is released before the new one is created, so only one session
        // drives the player.
        releaseAd();

        adSession = new VideoAdEventHandler(this, videoAd);

        // setup ad
        PlaybackControls playerController = playerControllerRef.get();

        if (playerController != null) {
            // The session receives the controller's playback events until destroy removes it.
            playerController.addPlaybackListener(adSession);

            if (playerController instanceof PlayerSizeListener) {
                PlayerSizeListener sizeListener = (PlayerSizeListener) playerController;
                int videoSize = videoAd.getPlayerSize();
                sizeListener.setPlayerSize(videoSize);
            }
        }

        if (testMode) {
            // show test keyword.
            showTestKeywordView();
        } else {
            hideTestKeywordView();
        }

        // prepare to play ad
        MediaFile selectedAd = videoAd.getMediaFile();
        // set video proportions
        if (selectedAd != null) {
            // Width over height, so 640x360 gives about 1.78. The ratio stays as before when no
            // media file was selected.
            videoContainer.setAspectRatio((float) selectedAd.getWidth() / (float) selectedAd.getHeight());
        }
        adSession.startAd();
        // Cleared only after startAd, so requests and startAd calls made during setup are still
        // blocked.
        requestInProgress = false;
    }

    void resizePlayer(final int width, final int height) {
        View player = findViewById(R.id.verve_video_player);
        // width and height are in dp and converted to px, with the player centered.
        LayoutParams params = new LayoutParams(AdUtils.dpToPx(getContext(), (float) width), AdUtils.dpToPx(getContext(), (float) height), Gravity.CENTER);

        player.setLayoutParams(params);
        player.requestLayout();
    }

    private void resetRequestState() {
        requestInProgress = false;
    }

    private void showTestKeywordView() {
        View testKeywordView = findViewById(R.id.verve_test_keyword_view);
        // The overlay is added only when no view with the test keyword id exists, so repeated
        // calls don't stack it.
        if (testKeywordView == null) {
            View view = AdUtils.createTestKeywordView(getContext());

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            addView(view, layoutParams);
        }
    }

    private void hideTestKeywordView() {
        View viewById = findViewById(R.id.verve_test_keyword_view);

        if (viewById != null && viewById.getParent() != null) {
            removeView(viewById);
        }
    }

    PlaybackControls getVideoPlayerController() {
        return playerControllerRef != null ? playerControllerRef.get() : null;
    }

    public void resume(long position, boolean paused) {
        PlaybackControls player = getVideoPlayerController();

        if (player != null) {
            player.seekToPosition(position);

            if (!paused) {
                player.resumeVideo();
            }
        }
    }

    public void pause() {
        PlaybackControls player = getVideoPlayerController();

        if (player != null) {
            player.pauseVideo();
        }
    }

    public boolean isPlaying() {
        PlaybackControls player = getVideoPlayerController();

        // Reports true when no controller is available.
        return player != null ? player.isPlaying() : true;
    }

    public long getCurrentPosition() {
        PlaybackControls player = getVideoPlayerController();

        return player != null ? player.getPosition() : 0;
    }

    public void destroy() {
        onLeaveAppListener = null;
        adListener = null;
        // The listener is removed before the controller is destroyed. Clearing the reference makes
        // later playback calls see no controller and do nothing.
        PlaybackControls playerController = playerControllerRef.get();

        if (playerController != null) {
            playerController.removePlaybackListener(adSession);
            playerController.destroy();
            playerControllerRef.clear();
        }

        releaseAd();
        removeAllViews();
    }

    private void releaseAd() {
        if (adSession != null) {
            adSession.release();
            adSession = null;
        }
    }

    public void onBackPressed() {
        boolean adStarted = false;
        boolean autoPlaying = false;

        if (adSession != null) {
            adStarted = adSession.isStarted();
            autoPlaying = adSession.isAutoPlaying();
        }

        // This branch covers an ad not yet started while autoplay is allowed or active, and it
        // only reports a video error when the session has already finished. Otherwise the ad has
        // started or is waiting without autoplay, and a back press counts as closing it.
        if (!adStarted && (allowAutoPlay == null || allowAutoPlay || autoPlaying)) {
            if (adSession != null && adSession.isAdFinished()) {
                if (adListener != null) {
                    adListener.onVideoError();
                }
            }
        } else {
            if (adListener != null) {
                adListener.onAdClosed();
            }

            Context context = getContext();
            // Close trackers fire only while the hosting activity is not finishing and a
            // session exists.
            if (context instanceof Activity && !((Activity) context).isFinishing() && adSession != null) {
                adSession.fireCloseTrackers();
            }
        }
    }

    @Override
    public void onAdFinished() {
        // A companion source restarts playback from position 0 on the same controller. The finish
        // listener is told only when there is no companion.
        if (!TextUtils.isEmpty(companionId)) {
            PlaybackControls controller = playerControllerRef.get();
            if (controller != null) {
                controller.setVideoSource(companionId);

                hideTestKeywordView();
                controller.seekToPosition(0);
                controller.startVideo();
            }
        } else if (adFinishListener != null) {
            adFinishListener.onAdFinished();
        }
    }

    @Override
    public void onVideoStartSuccess() {
        if (adFinishListener != null) {
            adFinishListener.onVideoStartSuccess();
        }
    }

    void setProgressVisible(boolean isVisibleProgress) {
        if (progressBar != null) {
            progressBar.setVisibility(isVisibleProgress ? VISIBLE : GONE);
        }
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
        this.onLeaveAppListener = listener;
    }

    @Override
    public void setScheme(String scheme) {

    }

    @Override
    public void setCustomQuery(String customQuery) {

    }

    public void setAdKeyword(String keyword) {
        this.adKeyword = keyword;
    }

    public void setAllowAutoPlay(boolean allowAutoPlay) {
        this.allowAutoPlay = allowAutoPlay;
    }

    public void setAllowAudioOnStart(boolean allowAudio) {
        this.allowAudioOnStart = allowAudio;
    }

    @Override
    public void onKeyEventPassed(KeyEvent ev) {
        // Only the legacy reference gets key events, so a MediaPlayer-based or caller-supplied
        // player never receives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && legacyPlayerRef != null) {
            VideoPlayer player = legacyPlayerRef.get();
            if (player != null) {
                player.onKeyEventPassed(ev);
            }
        }
    }

    private static class RequestCallback extends WeakAdHolder<VideoAdView> implements VastRequestListener {
        private WeakReference<VideoAdListener> listenerRef;

        RequestCallback(VideoAdView adView, VideoAdListener adListener) {
            super(adView);

            listenerRef = new WeakReference<VideoAdListener>(adListener);
        }

        /**
         * Playback starts before onAdReady, and the listener is told even when the view has
         * already been collected.
         */
        @Override
        public void onAdLoaded(VideoAd videoAd) {
            VideoAdView adView = reference.get();

            if (adView != null) {
                adView.startPlayback(videoAd);
            }

            VideoAdListener adListener = listenerRef.get();
            if (adListener != null) {
                adListener.onAdReady();
            }
        }

        /**
         * Clearing the view's pending flag allows a new request. Error code 0 is reported as no ad
         * returned, and any other code as a failure.
         */
        @Override
        public void onAdFailed(int errorCode) {
            VideoAdView adView = reference.get();

            if (adView != null) {
                adView.resetRequestState();
            }

            VideoAdListener adListener = listenerRef.get();
            if (adListener != null) {
                if (errorCode == 0) {
                    adListener.onNoAdReturned();
                } else {
                    adListener.onAdFailed(errorCode);
                }
            }
        }
    }
}
