/*
 * Shows a full-screen splash ad using the view held in SplashAd.currentAdView. Its options
 * (timeout, duration, feedback button, admin mode, request and splash image) come from intent
 * extras written by SplashIntentBuilder. onCreate installs a listener on the view, sets
 * awaitingAd, starts the request and posts a timeout. The first of ready, failed or timeout to see
 * awaitingAd true decides the outcome, and later ones only log or do nothing. On ready the ad is
 * added, faded in, kept for durationMs, then faded out before finish; failure or timeout fades the
 * placeholder and finishes. onDestroy detaches and releases the view.
 */
package com.garrotor.advert;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class SplashAdActivity extends AdActivityBase implements AdListener {

    /**
     * Looked up by name among the host package's drawables in initViews; the tablet names are
     * tried first, and the phone names are used only if neither tablet drawable exists.
     */
    private static final String splashDrawableName = "verve_splash";
    private static final String splashLandDrawableName = "verve_splash_land";
    private static final String tabletSplashDrawableName = "verve_tablet_splash";
    private static final String tabletSplashLandDrawableName = "verve_tablet_splash_land";

    /**
     * Keys written by SplashIntentBuilder and read back in onCreate; both sides use these same
     * constants.
     */
    private static final String timeoutExtraKey = "SplashAdActivity.timeout";
    private static final String durationExtraKey = "SplashAdActivity.duration";
    private static final String feedbackButtonExtraKey = "SplashAdActivity.feedbackButton";
    private static final String adminModeExtraKey = "SplashAdActivity.adminMode";
    private static final String adRequestExtraKey = "SplashAdActivity.AdRequest";
    private static final String showSplashImageExtraKey = "SplashAdActivity.ShowSplashImage";

    /**
     * Used when the intent carries no timeout or duration extra; SplashAd only adds those extras
     * for positive values, so a 0 set there ends up as 1500 or 4000 here.
     */
    public static final int SPLASH_AD_TIMEOUT_MS = 1500;
    public static final int SPLASH_AD_DURATION_MS = 4000;

    private SplashAdView splashAdView;
    private RelativeLayout splashContainer;
    private View progressFrame;
    private View splashImageContainer;
    private ImageView splashImageView;

    /**
     * True from just before the request until the first of ready, failed or timeout; each handler
     * acts only if it sees true and clears it first, so at most one outcome runs.
     */
    private boolean awaitingAd = false;

    private int timeoutMs = SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SPLASH_AD_DURATION_MS;
    private boolean showSplashImage;

    /**
     * 0 means no drawable was found, since getIdentifier returns 0 for a missing resource.
     */
    private int portraitImageRes = 0;
    private int landscapeImageRes = 0;

    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // The view is created by SplashAd before this activity starts; the reference is weak, so
        // it can already be empty, and then the activity closes at once.
        splashAdView = SplashAd.currentAdView != null ? SplashAd.currentAdView.get() : null;

        super.onCreate(savedInstanceState);
        activity.setTheme(R.style.SplashAdActivity);

        if (splashAdView == null) {
            activity.finish();
            return;
        }

        boolean showFeedbackButton = false;
        boolean isAdminMode = false;

        AdRequest request = null;

        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // Each extra replaces its default only when its key is present.
                if (data.containsKey(timeoutExtraKey)) {
                    timeoutMs = data.getInt(timeoutExtraKey);
                }
                if (data.containsKey(durationExtraKey)) {
                    durationMs = data.getInt(durationExtraKey);
                }
                if (data.containsKey(feedbackButtonExtraKey)) {
                    showFeedbackButton = data.getBoolean(feedbackButtonExtraKey);
                }
                if (data.containsKey(adminModeExtraKey)) {
                    isAdminMode = data.getBoolean(adminModeExtraKey);
                }
                if (data.containsKey(adRequestExtraKey)) {
                    // Stored as a Parcelable by SplashIntentBuilder.setAdRequest.
                    request = (AdRequest)data.getParcelable(adRequestExtraKey);
                }
                if (data.containsKey(showSplashImageExtraKey)) {
                    showSplashImage = data.getBoolean(showSplashImageExtraKey);
                }
            }
        }

        // SplashAd adds the request extra only when it has one, so a plain request is used
        // otherwise.
        if (request == null) {
            request = new AdRequest();
        }

        // Must run before the listener and timeout are set up, because fadeOutSplash relies on
        // progressFrame or splashImageContainer existing.
        initViews();

        // Each callback returns early once the activity is finishing; a ready callback that
        // arrives after the timeout only logs "too late".
        splashAdView.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady() {
                if (activity.isFinishing()) {
                    return;
                }
                if (awaitingAd) {
                    awaitingAd = false;
                    showAdIfReady();
                    Logger.logDebug("Splash ad loaded and ready for display.");
                } else {
                    Logger.logDebug("Splash ad loaded and ready for display - too late!");
                }
            }

            @Override
            public void onAdFailed() {
                if (activity.isFinishing()) {
                    return;
                }
                if (awaitingAd) {
                    awaitingAd = false;
                    Logger.logWarning("Loading splash ad failed.");
                    fadeOutSplash(activity, true);
                }
            }
        });

        // Set before the request starts so that a callback arriving during or soon after the
        // request is still honoured.
        awaitingAd = true;

        // If the reflective call fails it is only logged, and the timeout below then closes the
        // activity.
        invokeRequestAd(request, showFeedbackButton, isAdminMode);

        Handler handler = new Handler();
        // The runnable is posted on the Handler of the thread running onCreate. Example with
        // timeoutMs 1500 and the ad ready at 900 ms: showAdIfReady runs at 900 and clears
        // awaitingAd. At 1500 the request is still cancelled, but no fade-out follows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashAdView != null) {
                    splashAdView.cancelAdRequest();
                }

                if (activity.isFinishing()) {
                    return;
                }
                if (awaitingAd) {
                    awaitingAd = false;
                    Logger.logDebug("App waited " + timeoutMs +
                            "ms for a splash ad response. Splash ad will not be shown.");
                    fadeOutSplash(activity, true);
                }
            }
        }, timeoutMs);

        // Passes the hosting activity to the view's controller.
        splashAdView.getController().setActivityContext(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Disable the animation of SplashAdActivity appearance.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwards lifecycle to the ad view; the view is null after releaseAd.
        if (splashAdView != null) {
            splashAdView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (splashAdView != null) {
            splashAdView.onPause();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Disable the animation of SplashAdActivity disappearance.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Example: a tablet app with only verve_splash present gets 0 for both tablet ids and falls
     * back to the phone names, giving a portrait id above 0 and a landscape id of 0. The stub is
     * then inflated and the progress frame hidden. With no drawable at all the stub stays
     * uninflated, splashImageContainer stays null and the progress frame remains the placeholder.
     */
    void initViews() {
        final Activity activity = getActivity();

        activity.setContentView(R.layout.splash_ad_activity);

        splashContainer = (RelativeLayout) activity.findViewById(R.id.splashContainer);
        progressFrame = activity.findViewById(R.id.progressFrameLay);

        if (showSplashImage) {
            String packageName = activity.getPackageName();

            if (Utils.isTablet(activity)) {
                portraitImageRes = activity.getResources().getIdentifier(tabletSplashDrawableName, "drawable", packageName);
                landscapeImageRes = activity.getResources().getIdentifier(tabletSplashLandDrawableName, "drawable", packageName);
            }
            // On phones the tablet lookup is skipped, so both ids are still 0 and this fallback
            // always runs.
            if (portraitImageRes == 0 && landscapeImageRes == 0) {
                portraitImageRes = activity.getResources().getIdentifier(splashDrawableName, "drawable", packageName);
                landscapeImageRes = activity.getResources().getIdentifier(splashLandDrawableName, "drawable", packageName);
            }
            // One orientation is enough; updateSplashImage uses the portrait id whenever the
            // landscape one is missing.
            if (portraitImageRes > 0 || landscapeImageRes > 0) {
                splashImageContainer = ((ViewStub)activity.findViewById(R.id.splashImageStub)).inflate();
                splashImageView = (ImageView) splashImageContainer.findViewById(R.id.splashImageView);

                progressFrame.setVisibility(View.GONE);

                updateSplashImage(activity.getResources().getConfiguration().orientation);
            }
        }

    }

    @Override
    public void onDestroy() {
        Logger.logDebug("onDestroy - SplashAdActivity");

        super.onDestroy();
        // Releases the ad view after the base teardown.
        releaseAd();
    }

    /**
     * Clears the ad listener first so no callbacks reach a closing activity. The shared reference
     * is reset only when it still points at this view, leaving a newer view in place. The field is
     * nulled last, which makes every later null check in this class skip the view.
     */
    private void releaseAd() {
        if (splashAdView != null) {
            splashAdView.setAdListener(null);
            splashAdView.removeAllViews();

            // Removing a view that was never added, as after failure or timeout, has no effect.
            splashContainer.removeView(splashAdView);

            if ((SplashAdView)SplashAd.currentAdView.get() == splashAdView) {
                SplashAd.currentAdView = new WeakReference<SplashAdView>(null);
            }

            splashAdView.cancelAdRequest();
            splashAdView.releaseResources();

            splashAdView = null;
        }
    }

    /**
     * A view that is missing or not ready is treated as a failure: fade out and finish. Otherwise
     * the show time is recorded and the ad is added full size. The placeholder is faded without
     * finishing and the ad or image fades in. After durationMs (4000 by default) the ad fades out
     * and the activity finishes when that animation ends.
     */
    private void showAdIfReady() {
        if (splashAdView == null ||  !splashAdView.isAdReady()) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            fadeOutSplash(activity, true);
            return;
        }

        // Read back through getSplashAdLast by SplashAdManager to space out later splash ads.
        saveLastShownTime(splashAdView.getContext());

        splashContainer.addView(splashAdView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        // shouldFinish is false here, so this only hides the placeholder and the activity stays
        // open for the ad.
        fadeOutSplash(splashContainer.getContext(), false);

        // When a splash image is shown, the fade-in runs on the image view instead of the ad view.
        View animatedView = showSplashImage && splashImageView != null ? splashImageView : splashAdView;

        Animation fadeInAnimation = AnimationUtils
                .loadAnimation(animatedView.getContext(), R.anim.splash_ad_fullscreen_fade_in);
        animatedView.startAnimation(fadeInAnimation);

        Handler handler = new Handler();
        // durationMs is counted from this post, that is from the start of the fade-in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (splashAdView != null) {
                    Animation fadeOutAnimation = AnimationUtils
                            .loadAnimation(activity, R.anim.splash_ad_fullscreen_fade_out);
                    splashAdView.startAnimation(fadeOutAnimation);

                    fadeOutAnimation
                            .setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Guards against a second finish if the activity already
                                    // closed during the fade-out.
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (splashAdView != null) {
                                        splashAdView.setVisibility(View.GONE);
                                    }

                                    activity.finish();
                                }
                            });
                }
            }
        }, durationMs);
    }

    /**
     * Fades whichever placeholder exists, the inflated splash image container or else the progress
     * frame, and hides it when the animation ends. The activity finishes at that point only if
     * shouldFinish is true, and nothing happens if it is already finishing.
     */
    private void fadeOutSplash(Context context, final boolean shouldFinish) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(context,
                R.anim.splash_ad_fullscreen_fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (splashImageContainer != null) {
                    splashImageContainer.setVisibility(View.GONE);
                } else {
                    progressFrame.setVisibility(View.GONE);
                }

                if (shouldFinish) {
                    activity.finish();
                }
            }
        });

        if (splashImageContainer != null) {
            splashImageContainer.startAnimation(fadeOutAnimation);
        } else {
            progressFrame.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * These AdListener callbacks are empty; outcomes arrive through the SplashAdListener set in
     * onCreate.
     */
    @Override
    public void onAdPageFinished() {

    }

    @Override
    public void onAdLoaded(AdResponse response) {

    }

    @Override
    public void onAdError(AdError error) {

    }

    @Override
    public void onNoAdReturned(AdResponse response) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable the hardware back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the splash cannot be dismissed with back.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the current epoch milliseconds under "splashad_last" in the default shared
     * preferences.
     */
    private void saveLastShownTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putLong("splashad_last", System.currentTimeMillis())
                .apply();
    }

    public static long getSplashAdLast(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no splash ad was ever shown, which makes the elapsed time in
        // SplashAdManager very large and lets an ad through.
        return prefs.getLong("splashad_last", 0);
    }

    /**
     * Looks up the non-public requestAd(AdRequest, boolean, boolean) on the view's class hierarchy
     * and calls it with the values read from the intent.
     */
    private void invokeRequestAd(AdRequest adRequest, boolean showFeedbackButton, boolean isAdminMode) {
        try {
            Method method = findRequestAdMethod(splashAdView.getClass(), "requestAd");
            method.setAccessible(true);
            method.invoke(splashAdView, adRequest, showFeedbackButton, isAdminMode);
        } catch (Exception e) {
            Logger.logDebug("SplashAd:requestAd - Cannot invoke the method with reflection");
        }
    }

    /**
     * getDeclaredMethod only sees methods declared on that exact class, so the search recurses
     * into superclasses. It stops with NoSuchMethodException once it reaches Object.
     */
    private Method findRequestAdMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        try {
            return clazz.getDeclaredMethod(methodName, new Class<?>[]{AdRequest.class, boolean.class, boolean.class});
        } catch (NoSuchMethodException e) {
            if (clazz == Object.class) {
                throw new NoSuchMethodException();
            }
            return findRequestAdMethod(clazz.getSuperclass(), methodName);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the image for the new orientation.
        updateSplashImage(newConfig.orientation);
    }
    private void updateSplashImage(int orientation) {
        // Does nothing unless a splash image is in use and the ad view has not yet been released.
        if (!showSplashImage || splashImageView == null || splashAdView == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeImageRes > 0) {
            splashImageView.setImageResource(landscapeImageRes);
        } else {
            splashImageView.setImageResource(portraitImageRes);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touch events.
        return true;
    }

    /**
     * Builds the intent through AdActivity.createIntent; each setter adds one extra and returns
     * the builder so calls can be chained.
     */
    static class SplashIntentBuilder {
        private Intent intent;

        public SplashIntentBuilder(Context context) {
            this.intent = AdActivity.createIntent(context, Activities.SPLASH_AD_ACTIVITY, null, true);
        }

        public SplashIntentBuilder setTimeout(int timeout) {
            intent.putExtra(timeoutExtraKey, timeout);
            return this;
        }

        public SplashIntentBuilder setDuration(int duration) {
            intent.putExtra(durationExtraKey, duration);
            return this;
        }

        public SplashIntentBuilder setFeedbackButton(boolean use) {
            intent.putExtra(feedbackButtonExtraKey, use);
            return this;
        }

        public SplashIntentBuilder setAdminMode(boolean isAdminMode) {
            intent.putExtra(adminModeExtraKey, isAdminMode);
            return this;
        }

        public SplashIntentBuilder setAdRequest(AdRequest adRequest) {
            intent.putExtra(adRequestExtraKey, adRequest);
            return this;
        }

        public SplashIntentBuilder setShowSplashImage(boolean use) {
            intent.putExtra(showSplashImageExtraKey, use);
            return this;
        }

        /**
         * Returns the same Intent instance, so setters called after build still change it.
         */
        public Intent build() {
            return intent;
        }
    }

}
