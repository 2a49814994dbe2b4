/*
 * Shows a full-screen video ad that arrives in the launching Intent, plays it in a VideoAdView and
 * reports events to InterstitialVideoAd's shared listener. When auto-play is allowed, the view
 * first loads off-screen in a window that takes no touch or focus, while an AdTimeoutTask runs.
 * onVideoStartSuccess cancels that timer and reveals the view; if the timer fires first, the ad is
 * reported as failed and the activity finishes. Playback position and pause state are captured in
 * onPause, kept across recreation in the saved state and handed back to the view in onResume.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garrotor.advert.InterstitialVideoAd;
import com.garrotor.advert.R;
import com.garrotor.advert.RepeatingTask;

import java.lang.ref.WeakReference;

public class InterstitialVideoAdActivity extends AppCompatActivity implements VideoAdEventHandler.AdPlaybackListener {

    /**
     * Common prefix that keeps this activity's Intent extras and saved-state keys apart from other
     * keys in the same Bundle.
     */
    private static final String BUNDLE = "VastInterstitialActivity.";
    private static final String VIDEO_AD = BUNDLE + "videoAd";
    private static final String TEST = BUNDLE + "testKeyword";
    private static final String AD_SHOWN = BUNDLE + "adShown";
    private static final String VIDEO_POSITION = BUNDLE + "videoPosition";
    private static final String IS_WAS_PAUSED = BUNDLE + "wasPaused";
    private static final String FIRST_START = BUNDLE + "FirstStart";
    private static final String VIDEO_STARTED = BUNDLE + "videoStarted";
    private VideoAdView videoAdView;
    private VideoAd videoAd;
    private AdTimeoutTask timeoutTask;
    private boolean videoStarted;
    private long videoPosition;
    private boolean wasPaused;
    private boolean testKeyword;
    private boolean adShown;
    /**
     * Stays true until the first onResume, so the first resume after creation does not call
     * resume() on a view that startAd has just started.
     */
    private boolean firstStart = true;

    // Keeps the window non-interactive while the video is loading off-screen
    private int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

    private boolean backPressed;

    /**
     * Builds the launch Intent; the VideoAd goes in as a Parcelable extra, so everything it holds
     * must survive VideoAd's writeToParcel/read round trip.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull VideoAd videoAd, boolean testKeyword) {
        Intent intent = new Intent(context, InterstitialVideoAdActivity.class);
        intent.putExtra(VIDEO_AD, videoAd);
        intent.putExtra(TEST, testKeyword);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and service lookup of this activity goes through the context returned by
        // AudioContextWrapper.
        super.attachBaseContext(AudioContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verve_interstitial_video_ad_activity);

        Intent intent = getIntent();
        if (intent != null) {
            videoAd = intent.getParcelableExtra(VIDEO_AD);
            testKeyword = intent.getBooleanExtra(TEST, false);
        }

        // On recreation, a restored adShown of true keeps the auto-play branch below from starting
        // the ad a second time; videoStarted defaults to true when the key is missing.
        if (savedInstanceState != null) {
            adShown = savedInstanceState.getBoolean(AD_SHOWN);
            videoPosition = savedInstanceState.getLong(VIDEO_POSITION);
            wasPaused = savedInstanceState.getBoolean(IS_WAS_PAUSED, false);
            firstStart = savedInstanceState.getBoolean(FIRST_START, true);
            videoStarted = savedInstanceState.getBoolean(VIDEO_STARTED, true);
        }

        videoAdView = findViewById(R.id.videoAdView);
        videoAdView.setOnLeaveAppListener(InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER);
        videoAdView.setVideoAdListener(InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER);
        videoAdView.setAllowAutoPlay(videoAd.isAllowAutoPlay());
        videoAdView.setAllowAudioOnStart(videoAd.isAllowAudioOnStart());
        // With auto-play, the window ignores touches and the view is pushed off-screen until
        // onVideoStartSuccess, and the timeout task bounds how long that wait may last.
        if (videoAd.isAllowAutoPlay()) {
            if (!adShown) {
                getWindow().addFlags(windowFlags);
                // Shifts the view far below the visible area, so it can load and lay out without
                // being seen.
                videoAdView.setTranslationY(20_000);
                timeoutTask = new AdTimeoutTask(this);
                timeoutTask.startTimeout();
                videoAdView.startAd(videoAd, testKeyword, this);
                adShown = true;
            }
        } else {
            final View root = findViewById(R.id.verve_video_interstitial_root);
            root.setBackgroundColor(Color.BLACK);
            videoAdView.startAd(videoAd, testKeyword, this);
            adShown = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume after a real pause restores playback: position and wasPaused come from the
        // last onPause or from the saved state.
        if (!firstStart && videoAdView != null) {
            videoAdView.resume(videoPosition, wasPaused);
        }
        // The pause flag is used once, then cleared, so a later onPause records it afresh.
        wasPaused = false;
        firstStart = false;
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while finishing, so a closing ad does not store a position; if the video was
        // already stopped, wasPaused tells resume() to keep it paused.
        if (videoAdView != null && !isFinishing()) {
            if (videoAdView.isPlaying()) {
                videoAdView.pause();
            } else {
                wasPaused = true;
            }
            videoPosition = videoAdView.getCurrentPosition();
        }
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AD_SHOWN, adShown);
        outState.putLong(VIDEO_POSITION, videoPosition);
        outState.putBoolean(IS_WAS_PAUSED, wasPaused);
        outState.putBoolean(FIRST_START, firstStart);
        outState.putBoolean(VIDEO_STARTED, videoStarted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending timeout before the view is destroyed, so onTick cannot report a
        // failure for an ad that is already gone.
        releaseResources();
        overridePendingTransition(0, 0);
    }

    private void releaseResources() {
        if (timeoutTask != null) timeoutTask.stop();
        if (videoAdView != null) videoAdView.destroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        // Tells the view that the ad is closing, unless onBackPressed already did; backPressed
        // keeps the view from being told twice when the back key leads into finish().
        if (videoAdView != null && !backPressed) {
            videoAdView.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key events are forwarded to the view only below Android 9
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if(videoAdView != null)
                videoAdView.onKeyEventPassed(event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (videoAdView != null)
            videoAdView.onBackPressed();

        // Set before the system back handling, because that handling ends in finish(), which reads
        // this flag.
        backPressed = true;
        try {
            // On Android 10 a root task with an empty fragment back stack is closed with
            // finishAfterTransition instead of the default back handling.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable e) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAdFinished() {
        finish();
    }


    @Override
    public void onVideoStartSuccess() {
        // Playback has begun, so the timer is cancelled and cleared, the view moves back on-screen
        // and the window flags are removed, making the ad visible and touchable.
        videoStarted = true;
        if (videoAdView != null) {
            if (timeoutTask != null) {
                timeoutTask.stop();
                timeoutTask = null;
            }
            videoAdView.setTranslationY(0);
            getWindow().clearFlags(windowFlags);
            videoAdView.setVisibility(View.VISIBLE);
        } else {
            // No view to show the video in, so the activity closes.
            finish();
        }
    }

    /**
     * A one-shot timer that holds its activity only weakly, so a pending timer does not keep a
     * destroyed activity in memory.
     */
    private static final class AdTimeoutTask extends RepeatingTask {
        private WeakReference<InterstitialVideoAdActivity> activityRef;

        /**
         * Used unless the configured tracking timeout is larger than 1000 ms.
         */
        private int timeoutMs = 5_000;

        AdTimeoutTask(InterstitialVideoAdActivity context) {
            activityRef = new WeakReference<>(context);
            // The configured timeout is cast to int; a value of 1000 or less leaves the 5_000
            // default in place.
            setTimeoutMs((int) ConfigProvider.getConfig().getTracking().getTimeout());
        }

        void startTimeout() {
            startOnce(timeoutMs);
        }

        private void setTimeoutMs(int timeoutMs) {
            // Example: a config of 800 keeps 5_000, while 8_000 replaces it.
            if (timeoutMs > 1000) {
                this.timeoutMs = timeoutMs;
            }
        }

        @Override
        public void onTick() {
            // If the activity has already been collected, the timeout does nothing.
            InterstitialVideoAdActivity activity = activityRef.get();
            if (activity != null) {
                VideoAd videoAd = activity.videoAd;
                if(videoAd != null) {
                    // Fires the ad's video event with code 402, then reports failure code 1 to the
                    // shared listener before closing the activity.
                    UrlPinger.fireVideoEvent(videoAd, 402);
                }
                if (InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER != null) {
                    InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER.onAdFailed(1);
                }
                activity.finish();
            }
        }
    }
}
