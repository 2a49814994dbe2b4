package com.garrotor.advert.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.video.VideoPlayer.PlayerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * View that plays content video together with IMA video ads.
 */
public class AdVideoView extends FrameLayout
{
    /**
     * Callback for when the content has completed.
     */
    public interface OnContentCompleteListener
    {
        void onContentComplete();
    }

    /**
     * Callback for when ad events occur.
     */
    public interface OnAdEvent
    {
        void onAdError(AdErrorEvent adErrorEvent);

        void onAdEvent(AdEvent adEvent);

        /**
         * Timeout for the ad request has passed.
         */
        void onAdTimeout();

        void onAdNoNetwork();
    }

    /**
     * Internal error handler.
     */
    private class AdErrorHandler implements AdErrorListener
    {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent)
        {
            // The timeout is cancelled first so it cannot resume content a second time after this
            // handler has already done so.
            cancelTimeout();
            if (adListener != null)
            {
                adListener.onAdError(adErrorEvent);
            }

            // After an ad error, content playback resumes from the saved position.
            resumeContent();
        }

    }

    /**
     * Internal event handler.
     */
    private class AdEventHandler implements AdEvent.AdEventListener
    {
        @Override
        public void onAdEvent(AdEvent adEvent)
        {
            // Any ad event, like any ad error, cancels the request timeout. The timeout only fires
            // when the SDK stays silent for adTimeout ms.
            cancelTimeout();
            if (adListener != null)
            {
                adListener.onAdEvent(adEvent);
            }

            switch (adEvent.getType())
            {
                case LOADED:
                    adsCompleted = false;
                    // The manager is started only after init() reports LOADED. adsCompleted is
                    // cleared so resume() treats the new ads as unfinished.
                    adsManager.start();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    pauseContentForAd();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    resumeContent();
                    break;
                // PAUSED and RESUMED keep adPlaying in step with the SDK. The tap listener uses it
                // to choose between pause and resume.
                case PAUSED:
                    adPlaying = false;
                    break;
                case RESUMED:
                    adPlaying = true;
                    break;
                case ALL_ADS_COMPLETED:
                    // The null check covers the case where destroy() has already released the
                    // manager.
                    if (adsManager != null)
                    {
                        adsManager.destroy();
                        adsManager = null;
                    }

                    adPlaying = false;
                    adsCompleted = true;
                    break;
                // A skip counts as finished for adsFinished() and resume(). Unlike
                // ALL_ADS_COMPLETED, the manager is kept.
                case SKIPPED:
                    adPlaying = false;
                    adsCompleted = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles an ad request event.
     */
    private class AdsLoadedHandler implements AdsLoader.AdsLoadedListener
    {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent)
        {
            // Each loaded manager gets one fresh error handler and one fresh event handler. Any
            // previous handler objects are removed first so that none is registered twice.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            if (adErrorListener != null)
            {
                adsManager.removeAdErrorListener(adErrorListener);
            }

            adErrorListener = new AdErrorHandler();
            adsManager.addAdErrorListener(adErrorListener);

            if (adEventListener != null)
            {
                adsManager.removeAdEventListener(adEventListener);
            }

            adEventListener = new AdEventHandler();
            adsManager.addAdEventListener(adEventListener);

            // init() leads to the LOADED event handled above, which starts the ads.
            adsManager.init();
        }
    }

    private static final String TAG = AdVideoView.class.getSimpleName();
    /**
     * Container used for ad controls such as skip and counts.
     */
    private FrameLayout adUiContainer;
    /**
     * VideoPlayer - for content and ad playback.
     */
    private VideoPlayer videoPlayer;
    /**
     * AdsLoader - used to request ad playback.
     */
    private AdsLoader adsLoader;
    /**
     * Container for the ad user interface elements.
     */
    private AdDisplayContainer adDisplayContainer;
    /**
     * VideoAdPlayer interface implementation for the SDK to send ad play/pause type events.
     */
    private VideoAdPlayer videoAdPlayer;
    /**
     * ContentProgressProvider interface implementation for the SDK to check content progress.
     */
    private ContentProgressProvider contentProgressProvider;
    /**
     * URL of content video.
     */
    private String contentUrl;
    /**
     * URL of ad to play.
     */
    private String adTagUrl;
    /**
     * Language for ad notifications.
     */
    private String language;
    /**
     * SDK level event listener.
     */
    private OnAdEvent adListener;
    /**
     * Ad's manager.
     */
    private AdsManager adsManager;
    /**
     * Callbacks registered by the SDK that will inform it of the ad's playing state.
     */
    private final List<VideoAdPlayerCallback> adCallbacks = new ArrayList<VideoAdPlayerCallback>(1);
    /**
     * Indicate whether an ad is playing or content video is.
     */
    private boolean adPlaying;
    /**
     * Indicate whether an ad has been completed.
     */
    private boolean adsCompleted;
    /**
     * Saved content video position (so playback can resume from the same point).
     */
    private int savedPosition;
    /**
     * SDK factory.
     */
    private ImaSdkFactory sdkFactory;
    /**
     * Content complete listener.
     */
    private OnContentCompleteListener contentCompleteListener;
    /**
     * Internal error listener.
     */
    private AdErrorHandler adErrorListener;
    /**
     * Internal event listener.
     */
    private AdEventHandler adEventListener;
    /**
     * Indicate whether the pause when user taps on the control is enabled or not.
     */
    private boolean userAdPauseEnabled = true;
    /**
     * View to detect touches for ad pausing.
     */
    private View touchView;
    /**
     * Parent of the video player.
     */
    private ViewGroup containerView;
    /**
     * The view (if any) used to trigger the ad request.
     */
    private View adTriggerView;

    /**
     * Timeout for the ad request in milliseconds. To disable the timeout, use -1.
     */
    private int adTimeout = 10000;
    /**
     * Actual handler where the timeout task is running.
     */
    private Handler timeoutHandler;
    /**
     * The runnable that finally performs the timeout actions.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AdLog.warn(TAG, "Ad request timed out");
            handleTimeout();
        }
    };

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        int childCount = getChildCount();
        AdLog.debug("Childs: " + childCount);
    }

    /**
     * Every constructor starts with the built-in sample player. setCustomVideoPlayer() can replace
     * it later.
     */
    public AdVideoView(Context context)
    {
        super(context);
        initialize(context, null, null);
    }

    public AdVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, null, null);
    }

    public AdVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context, null, null);
    }

    /**
     * Brings every child except the video player and the ad UI container to the front.
     */
    private void bringControlsToFront()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // The player is added with videoId and the ad UI container with videoId + 1, so these
            // two ids pick out exactly the player and the ad container. Both stay at the bottom
            // while every other child is raised above them.
            if (child.getId() == adUiContainer.getId() || child.getId() == adUiContainer.getId() - 1)
            {
                continue;
            }

            child.bringToFront();
        }

        invalidate();
    }

    /**
     * Initialized the object, mandatory elements are the video player playback callback and the
     * UI container used to display all ad controls and views.
     */
    @SuppressLint("NewApi")
    private void initialize(Context context, View customPlayer, VideoPlayer customVideoPlayer)
    {     
        if (isInEditMode())
        {
            View v = new View(context);
            // In the layout editor only a 50 dp placeholder is added. draw() writes the label over
            // it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, AdUtils.dpToPx(getContext(), 50.0F));
            setBackgroundColor(Color.WHITE);
            addView(v, params);
        }
        else
        {      
            // This discards inflated children and any earlier player, because
            // setCustomVideoPlayer() runs initialize() a second time.
            removeAllViews();
            adPlaying = false;
            savedPosition = 0;

            // This fallback is used below API 17. removeAllViews() has just run, so the count is
            // 0, and the player gets id 12345 and the ad container 12346.
            int videoId = getChildCount() + 12345;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                videoId = View.generateViewId();
            }

            // If no custom player is set up, the sample video player is added to this view; otherwise
            // the custom player's view is used.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);


            if (customPlayer == null)
            {
                // Setup video player
                SampleVideoPlayer videoView = new SampleVideoPlayer(context);
                videoView.setId(videoId);
                // Index 0 puts the player beneath the ad UI container, which is added at index 1.
                this.addView(videoView, 0, params);
                this.videoPlayer = videoView;
            }
            else
            {
                // If a custom player is provided, use it
                customPlayer.setId(videoId);
                this.addView(customPlayer, 0, params);
                this.videoPlayer = customVideoPlayer;
            }

            // Setup container for ad controls. We also need this on custom set up for controls and events
            adUiContainer = new FrameLayout(context);
            // bringControlsToFront() relies on the player id being exactly one less than this id.
            // Keep the pair adjacent.
            adUiContainer.setId(videoId + 1);
            this.addView(adUiContainer, 1, params);

            videoAdPlayer = new VideoAdPlayer()
            {
                @Override
                public void playAd()
                {
                    adPlaying = true;
                    if (videoPlayer != null)
                    {
                        videoPlayer.play();
                    }
                }

                @Override
                public void loadAd(String url)
                {
                    // adPlaying is set before the path is loaded, so player events for the ad are
                    // forwarded to the SDK callbacks.
                    adPlaying = true;
                    if (videoPlayer != null)
                    {
                        videoPlayer.setVideoPath(url);
                    }
                }

                @Override
                public void stopAd()
                {
                    if (videoPlayer != null)
                    {
                        videoPlayer.stopPlayback();
                    }
                }

                @Override
                public void pauseAd()
                {
                    if (videoPlayer != null)
                    {
                        videoPlayer.pause();
                    }
                }

                @Override
                public void resumeAd()
                {
                    // Resuming is handled like playing: adPlaying is set to true and the player is
                    // started.
                    playAd();
                }

                @Override
                public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback)
                {
                    // Callbacks are kept in the order added, and duplicates are allowed. remove()
                    // drops the first match only.
                    adCallbacks.add(videoAdPlayerCallback);
                }

                @Override
                public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback)
                {
                    adCallbacks.remove(videoAdPlayerCallback);
                }

                @Override
                public VideoProgressUpdate getAdProgress()
                {
                    // Ad progress is reported only while an ad is playing and its duration is
                    // known. Otherwise the SDK gets VIDEO_TIME_NOT_READY.
                    if (videoPlayer == null || !adPlaying || videoPlayer.getDuration() <= 0)
                    {
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }

                    return new VideoProgressUpdate(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
                }
            };

            contentProgressProvider = new ContentProgressProvider()
            {
                @Override
                public VideoProgressUpdate getContentProgress()
                {
                    // This is the mirror of getAdProgress(): content progress is hidden while an
                    // ad plays, so the SDK never sees ad time as content time.
                    if (videoPlayer == null || adPlaying || videoPlayer.getDuration() <= 0)
                    {
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }

                    return new VideoProgressUpdate(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
                }
            };

            playerCallback = new PlayerCallback()
            {
                @Override
                public void onPlay()
                {
                    // Player events are forwarded to the SDK only during ad playback. Content
                    // playback events are not reported as ad events.
                    if (adPlaying)
                    {
                        for (VideoAdPlayerCallback callback : adCallbacks)
                        {
                            callback.onPlay();
                        }
                    }
                }

                @Override
                public void onPause()
                {
                    if (adPlaying)
                    {
                        for (VideoAdPlayerCallback callback : adCallbacks)
                        {
                            callback.onPause();
                        }
                    }
                }

                @Override
                public void onResume()
                {
                    if (adPlaying)
                    {
                        for (VideoAdPlayerCallback callback : adCallbacks)
                        {
                            callback.onResume();
                        }
                    }
                }

                @Override
                public void onError()
                {
                    if (adPlaying)
                    {
                        for (VideoAdPlayerCallback callback : adCallbacks)
                        {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onCompleted()
                {
                    // When an ad ends, onEnded goes to the SDK. When content ends, the loader is
                    // told before the listener runs, but only if a listener is set.
                    if (adPlaying)
                    {
                        for (VideoAdPlayerCallback callback : adCallbacks)
                        {
                            callback.onEnded();
                        }
                    }
                    else if (contentCompleteListener != null)
                    {
                        // Tell the ads loader the content is complete, then notify the listener
                        adsLoader.contentComplete();
                        contentCompleteListener.onContentComplete();
                    }
                }
            };

            videoPlayer.addPlayerCallback(playerCallback);

            setupListeners();
        }
    }

    private void setupListeners()
    {
        touchView = this;
        adTriggerView = null;

        // disabled
        if (adTriggerView != null)
        {
            adTriggerView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    requestAndPlayAds();
                }
            });
        }

        initSdk(language);

        // A default listener is installed only if none exists. setOnContentCompleteListener()
        // replaces it, together with its contentComplete() call.
        if (contentCompleteListener == null)
        {
            setOnContentCompleteListener(new OnContentCompleteListener()
            {
                @Override
                public void onContentComplete()
                {
                    adsLoader.contentComplete();
                }
            });
        }
    }

    /**
     * Creates the ad loader with the current settings, so it can be re-created when the language changes.
     * @param initLanguage Initial language for the ad's notifications.
     */
    private void initSdk(String initLanguage)
    {
        ImaSdkSettings settings = new ImaSdkSettings();
        if (initLanguage != null)
        {
            // This reads the field, not the parameter. setLanguage() assigns the field before
            // calling here, and setupListeners() passes the field, so both are equal.
            settings.setLanguage(language);
        }

        sdkFactory = ImaSdkFactory.getInstance();
        // A new loader is created on every call. Listeners added to an earlier loader stay on that
        // loader.
        adsLoader = sdkFactory.createAdsLoader(this.getContext(), settings);

        // Add listeners for when ads are loaded and for errors.
        adsLoader.addAdErrorListener(new AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent)
            {
                cancelTimeout();
                if (adListener != null)
                {
                    adListener.onAdError(adErrorEvent);
                }

                resumeContent();
            }
        });

        adsLoader.addAdsLoadedListener(new AdsLoadedHandler());
    }

    /**
     * Stops content video and disables playback controls. Leaves the current content video position
     * ready to resume playback from the same point.
     */
    private void pauseContentForAd()
    {
        // The position is saved inside stopContentPlayback() before the player is stopped, so
        // content can resume where it left off.
        stopContentPlayback();

        // Once adPlaying is true, content progress reads as not ready and player events are routed
        // to the SDK callbacks.
        adPlaying = true;

        if (userAdPauseEnabled)
        {
            addTouchListener();
        }
    }

    private void resumeContent()
    {
        // adPlaying is cleared and the tap listener removed even if playContent() returns early
        // because no content URL is set.
        adPlaying = false;
        playContent();
        removeTouchListener();
    }

    private void stopContentPlayback()
    {
        videoPlayer.disablePlaybackControls();

        // Save the position so the video can be resumed from the same point when replaying.
        savePosition();

        videoPlayer.stopPlayback();
    }

    private void playContent()
    {
        if (contentUrl == null || contentUrl.isEmpty())
        {
            AdLog.warn("No content URL specified.");
            return;
        }

        adPlaying = false;
        videoPlayer.setVideoPath(contentUrl);
        videoPlayer.enablePlaybackControls();
        // Seeking happens after the new path is set, so it applies to the content video and not to
        // the ad.
        restorePosition();
        videoPlayer.play();
    }

    private void removeTouchListener()
    {
        touchView.setOnTouchListener(null);

    }
    private void addTouchListener()
    {
        touchView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN toggles the ad and consumes the touch. Other actions return
                // false and pass through.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (adPlaying)
                        adsManager.pause();
                    else
                        adsManager.resume();

                    return true;
                }

                return false;
            }
        });
    }

    private void handleTimeout()
    {
        resumeContent();
        if (adListener != null)
        {
            adListener.onAdTimeout();
        }
    }

    /**
     * Cancel the timeout task, if there is one.
     */
    private void cancelTimeout()
    {
        // The handler is set to null so later calls do nothing until a new request posts a
        // timeout.
        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
        }
    }

    /**
     * Destroys and cleans up the object and the ads manager. After calling this method the object can not be reused and a new view must be created.
     */
    public void destroy()
    {
        removeAllViews();
        // The timeout is cancelled early so the runnable cannot call resumeContent() on a player
        // that destroy() clears below.
        cancelTimeout();

        adUiContainer = null;

        if (videoPlayer != null)
        {
            // The callback is detached so the released player no longer calls into this view.
            videoPlayer.removePlayerCallback(playerCallback);
            playerCallback = null;
        }

        if (adDisplayContainer != null)
        {
            adDisplayContainer.setPlayer(null);
            adDisplayContainer = null;
        }

        videoAdPlayer = null;
        videoPlayer = null;

        contentProgressProvider = null;
        adListener = null;

        contentCompleteListener = null;

        if (adsManager != null)
        {
            if (adErrorListener != null)
            {
                adsManager.removeAdErrorListener(adErrorListener);
                adErrorListener = null;
            }

            if (adEventListener != null)
            {
                adsManager.removeAdEventListener(adEventListener);
                adEventListener = null;
            }

            adsManager.destroy();
            adsManager = null;
        }
    }

    /**
     * Sets the video player to be used; it's not mandatory to call this method, but if you
     * call, this should be the first method you invoke after creating the view.
     * @param playerView Video player View that was added to your XML layout.
     * @param videoPlayer Implementation of VideoPlayer in the view, this is needed since AdVideoView needs to get state
     *                    notifications to notify the ad manager.
     */
    public void setCustomVideoPlayer(View playerView, VideoPlayer videoPlayer)
    {
        this.initialize(this.getContext(), playerView, videoPlayer);
    }

    /**
     * Language for ad notifications.
     */
    public String getLanguage()
    {
        return  language;
    }

    /**
     * Language for ad notifications; re-creates the ad loader with the new language.
     */
    public void setLanguage(String language)
    {
        // This must come before initSdk(), which reads the field when building the settings.
        this.language = language;
        initSdk(language);
    }

    /**
     * The timeout for the request in milliseconds.
     */
    public int getAdTimeout()
    {
        return this.adTimeout;
    }

    /**
     * Sets the timeout for the request in milliseconds. When the timeout passes, the listener is informed and
     * content playback resumes; to disable the timeout, use -1.
     * @param adTimeout Timeout for the request in milliseconds. Use -1 to disable the timeout.
     * @throws IllegalArgumentException if the timeout is 0 or less than -1.
     */
    public void setAdTimeout(int adTimeout) throws IllegalArgumentException
    {
        // Valid values are -1 or a positive number. For example, 0 and -5 throw, while -1 disables
        // the timeout and 5000 waits 5 s.
        if (adTimeout < -1 || adTimeout == 0)
        {
            throw new IllegalArgumentException("Invalid timeout value. To disable timeout use -1, otherwise a positive number representing milliseconds");
        }

        this.adTimeout = adTimeout;
    }

    /**
     * Pauses the current ad or, if no ad is playing, the content video, saving the current position.
     */
    private void pausePlayback()
    {
        savePosition();

        // The ad is paused through the manager only while one is playing and ads are unfinished.
        // Clearing adPlaying lets resume() resume the ad.
        if (adPlaying && !adsCompleted)
        {
            adPlaying = false;
            adsManager.pause();
        }
        else
        {
            videoPlayer.pause();
        }
    }

    /**
     * Restores the saved position and resumes the paused ad if ads are not finished; otherwise plays the video
     * content.
     */
    public void resume()
    {
        restorePosition();

        // The ad is resumed only if it was paused, ads are unfinished and a manager exists.
        // Otherwise content plays. Before any request the manager is null, so content plays.
        if (!adPlaying && !adsCompleted && adsManager != null)
        {
            adPlaying = true;
            adsManager.resume();
        }
        else if (videoPlayer != null)
        {
            videoPlayer.play();
        }
    }

    /**
     * Indicates whether ads have been completed or skipped.
     * @return Did we get a completion event?.
     */
    public boolean adsFinished()
    {
        return adsCompleted;
    }

    /**
     * Container used for ad controls such as skip and counts.
     */
    public ViewGroup getAdUiContainer()
    {
        return adUiContainer;
    }

    /**
     * VideoAdPlayer interface implementation for the SDK to send ad play/pause type events.
     */
    public VideoAdPlayer getVideoAdPlayer()
    {
        return videoAdPlayer;
    }

    /**
     * ContentProgressProvider interface implementation for the SDK to check content progress.
     */
    public ContentProgressProvider getContentProgressProvider()
    {
        return contentProgressProvider;
    }

    /**
     * Callback that will be called once the content has been completed.
     * @param listener Content complete listener.
     */
    public void setOnContentCompleteListener(OnContentCompleteListener listener)
    {
        contentCompleteListener = listener;
    }

    /**
     * Event listener, will provide information of ad events such as pauses, resumes, etc; it
     * is recommended to set it for the correct behavior, for example, pausing the content
     * when an ad has been paused, etc.
     * @param addEventListener Event listener.
     */
    public void setOnAdEventListener(OnAdEvent addEventListener)
    {
        adListener = addEventListener;
    }

    /**
     * URL for the content to play after the ad is complete.
     * @param contentVideoUrl URL to the content video.
     */
    public void setContentVideoPath(String contentVideoUrl)
    {
        this.contentUrl = contentVideoUrl;
    }

    /**
     * URL for the ad to play; <b>Note:</b> it is harmless if the URL is either empty or null,
     * in such case, only the content will be played.
     * @param adTagUrl URL of the ad to be played.
     */
    public void setAdTagUrl(String adTagUrl)
    {
        this.adTagUrl = adTagUrl;
    }

    /**
     * Stores the current video play position, so playback can resume from the correct position.
     */
    public void savePosition()
    {
        // Only positive positions are stored, so a stopped or unprepared player reporting 0 or
        // less does not overwrite an earlier position.
        if (videoPlayer.getCurrentPosition() > 0)
        {
            savedPosition = videoPlayer.getCurrentPosition();
        }
    }

    /**
     * Seeks the video player to the saved position.
     */
    public void restorePosition()
    {
        // savedPosition is 0 after initialize(), so a fresh view starts from the beginning.
        videoPlayer.seekTo(savedPosition);
    }

    /**
     * Prepares for and plays a video ad. If no ad tag URL is set, only the content is played.
     * A timeout is started after the request, unless it is disabled.
     */
    public void requestAndPlayAds()
    {
        // The network is checked first. A missing network is reported to the listener, but a
        // missing content URL is only logged.
        if (!AdUtils.isNetworkConnected(getContext()))
        {
            AdLog.warn("No network");
            if (adListener != null)
            {
                adListener.onAdNoNetwork();
            }
            return;
        }

        if (TextUtils.isEmpty(contentUrl))
        {
            AdLog.warn("No content URL specified.");
            return;
        }

        // Any previous manager is destroyed before a new request. The field is replaced when the
        // next manager loads.
        if (adsManager != null)
        {
            adsManager.destroy();
        }

        // Complete content no matter what.
        adsLoader.contentComplete();

        // Hide the trigger view, if any
        if (adTriggerView != null)
        {
            adTriggerView.setVisibility(View.GONE);
        }

        // With no ad tag, content plays at once and no timeout is started.
        if (TextUtils.isEmpty(adTagUrl))
        {
            resumeContent();
        }
        else
        {
            AdLog.warn("Requesting ads");

            // Create an AdsRequest object to request ads
            adDisplayContainer = sdkFactory.createAdDisplayContainer();
            adDisplayContainer.setPlayer(getVideoAdPlayer());
            adDisplayContainer.setAdContainer(getAdUiContainer());

            AdsRequest request = sdkFactory.createAdsRequest();
            request.setAdTagUrl(adTagUrl);
            request.setAdDisplayContainer(adDisplayContainer);
            request.setContentProgressProvider(getContentProgressProvider());

            adsLoader.requestAds(request);

            // Any pending timeout is removed before a new one is posted, so at most one timeout is
            // pending.
            cancelTimeout();

            // Only positive values start a timer. setAdTimeout() allows only -1 or a positive
            // value.
            if (adTimeout != -1 && adTimeout > 0)
            {
                // The main looper runs handleTimeout() on the UI thread, where it touches views
                // and the player.
                timeoutHandler = new Handler(Looper.getMainLooper());
                timeoutHandler.postDelayed(timeoutRunnable, adTimeout);
            }
        }
    }

    /**
     * Whether the user can pause and resume ad playback by tapping the view. By default it is true.
     */
    public boolean isUserAdPauseEnabled()
    {
        return userAdPauseEnabled;
    }

    /**
     * Enable user pause of ad playback.
     * @param enableUserAdPause Enables/disable user initiated ad pause.
     */
    public void setEnableUserAdPause(boolean enableUserAdPause)
    {
        userAdPauseEnabled = enableUserAdPause;
        // The current tap listener is dropped. Enabling takes effect at the next
        // CONTENT_PAUSE_REQUESTED.
        removeTouchListener();
    }

    private PlayerCallback playerCallback;

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        if(isInEditMode()){
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(40.0F);
            String text = "Video will appear here";

            // x centres the text horizontally. y offsets the baseline by half the text height,
            // since ascent is negative. For example, height 200, ascent -30 and descent 8 give 100
            // + 22/2 = 111.
            canvas.drawText(text, (getMeasuredWidth() - paint.measureText(text)) / 2.0F, getMeasuredHeight() / 2.0F + (Math.abs(paint.descent() + paint.ascent()) / 2.0F), paint);

        }
    }
}
