/*
 * Shows a fullscreen splash screen while a SplashAdView loads, shows the ad for a fixed time, then
 * closes. The view is not passed in the intent; it is taken from the static weak reference
 * SplashAd.lastAdView. onCreate reads options from Intent extras, which SplashAdIntentBuilder
 * writes under the same keys, builds the layout, installs a SplashAdListener, starts the request
 * and schedules a timeout. The listener callbacks and the timeout runnable race, and the shared
 * awaitingAd flag lets only the first of them act. A ready ad goes through showAd and a timed
 * fade-out, while failure or timeout goes straight to fadeOutSplash and finish.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.garrotor.advert.internal.ActivityBridge;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ComponentNames;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class SplashAdActivity extends ActivityBridge implements AdListener {

    /**
     * Default time (in milliseconds) to wait for the splash ad before giving up on it.
     */
    public static final int SPLASH_AD_TIMEOUT_MS = 1500;
    /**
     * Time (in milliseconds) that the fullscreen ad is presented.
     */
    public static final int SPLASH_AD_DURATION_MS = 4000;
    /** The splash ad view */
    private SplashAdView splashAdView;
    /**
     * Root layout of R.layout.splash_ad_activity; showAd adds the ad view here and releaseAdView
     * removes it.
     */
    private RelativeLayout splashContainer;
    /**
     * Placeholder shown while waiting for the ad; when no splash image was inflated, this is the
     * view that fadeOutSplash animates and hides.
     */
    private View progressFrame;
    /**
     * Non-null only when a splash drawable was found and the stub was inflated; fadeOutSplash
     * tests it for null to choose between this container and progressFrame.
     */
    private View splashImageContainer;
    private ImageView splashImageView;
    /**
     * Set to true just before the request starts. Whichever of onAdReady, onAdFailed or the
     * timeout runnable first sees it true clears it and acts, so the splash is shown or dismissed
     * by exactly one of them.
     */
    private boolean awaitingAd = false;

    /**
     * Defaults, replaced in onCreate only when the matching extra is present.
     */
    private int timeoutMs = SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SPLASH_AD_DURATION_MS;

    private boolean showSplashImage;

    /**
     * Drawable ids resolved by name in initViews; 0 means not found, because
     * Resources.getIdentifier returns 0 for an unknown name.
     */
    private int portraitImageId = 0;
    private int landscapeImageId = 0;

    /**
     * Collects options into the starting Intent under the extra keys that onCreate reads, so any
     * key renamed here must also be renamed there. Each with-method returns the builder for
     * chaining, and build returns the same Intent instance the methods filled.
     */
    static class SplashAdIntentBuilder {

        private final Intent intent;

        public SplashAdIntentBuilder(Context context) {
            intent = AdActivity.createIntent(context, ComponentNames.splashActivityName, null, true);
        }

        public SplashAdIntentBuilder withTimeout(int timeout) {
            intent.putExtra("SplashAdActivity.timeout", timeout);
            return this;

        }

        public SplashAdIntentBuilder withDuration(int duration) {
            intent.putExtra("SplashAdActivity.duration", duration);
            return this;
        }

        public SplashAdIntentBuilder withAdminMode(boolean adminMode) {
            intent.putExtra("SplashAdActivity.adminMode", adminMode);
            return this;
        }

        public SplashAdIntentBuilder withAdRequest(AdRequest adRequest) {
            // Stored through the Parcelable overload of putExtra and read back in onCreate with
            // getParcelable.
            intent.putExtra("SplashAdActivity.AdRequest", adRequest);
            return this;
        }

        public SplashAdIntentBuilder withShowSplashImage(boolean show) {
            intent.putExtra("SplashAdActivity.ShowSplashImage", show);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Read before super.onCreate; if the weak reference is unset or was cleared, the activity
        // finishes right away because there is nothing to show.
        splashAdView = SplashAd.lastAdView != null ? SplashAd.lastAdView.get() : null;

        super.onCreate(savedInstanceState);

        activity.setTheme(R.style.SplashAdActivity);

        if (splashAdView == null) {
            activity.finish();
            return;
        }

        AdRequest adRequest = null;
        boolean adminMode = false;

        {
            // Each extra is applied only when its key exists, so missing keys keep the defaults: a
            // 1500 ms timeout, a 4000 ms duration, admin mode off and no splash image.
            final Intent intent = activity.getIntent();
            if (intent != null) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("SplashAdActivity.timeout")) {
                        timeoutMs = extras.getInt("SplashAdActivity.timeout");
                    }

                    if (extras.containsKey("SplashAdActivity.duration")) {
                        durationMs = extras.getInt("SplashAdActivity.duration");
                    }

                    if (extras.containsKey("SplashAdActivity.adminMode")) {
                        adminMode = extras.getBoolean("SplashAdActivity.adminMode");
                    }

                    if (extras.containsKey("SplashAdActivity.AdRequest")) {
                        adRequest = extras.getParcelable("SplashAdActivity.AdRequest");
                    }

                    if (extras.containsKey("SplashAdActivity.ShowSplashImage")) {
                        showSplashImage = extras.getBoolean("SplashAdActivity.ShowSplashImage");
                    }
                }
            }
        }

        // Without a request extra, a default AdRequest is used.
        if (adRequest == null) {
            adRequest = new AdRequest();
        }

        // Must run before the listener and timeout are set up, because fadeOutSplash and showAd
        // use progressFrame, splashImageContainer and splashContainer.
        initViews();

        splashAdView.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady() {
                // Callbacks that arrive once the activity is finishing are dropped.
                if (activity.isFinishing()) {
                    return;
                }
                if (awaitingAd) {
                    awaitingAd = false;
                    showAd();
                }
            }

            @Override
            public void onAdFailed() {
                if (activity.isFinishing()) {
                    return;
                }
                if (awaitingAd) {
                    awaitingAd = false;
                    fadeOutSplash(activity, true);
                }
            }
        });

        // Set before the request is issued, so that a callback delivered during requestAd still
        // finds the flag true.
        awaitingAd = true;

        // Admin mode calls a two-argument requestAd(AdRequest, boolean) found by reflection on the
        // view's class hierarchy; otherwise the public one-argument overload is used.
        if (!adminMode) {
            splashAdView.requestAd(adRequest);
        } else {
            requestAdReflectively(adRequest, adminMode);
        }

        // Writes the current time to the session store in the background; SplashAdManager reads it
        // back through getSplashAdLast to space out splash ads.
        recordSplashShown();

        // After timeoutMs (1500 ms by default) the request is cancelled in every case, even when
        // the ad is already showing. The splash is dismissed and the activity finished only if no
        // callback has claimed awaitingAd by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashAdView != null) {
                    // Cancel the splash ad request once the timeout has elapsed
                    splashAdView.cancelAdRequest();
                }

                if (activity.isFinishing()) {
                    return;
                }

                if (awaitingAd) {
                    awaitingAd = false;
                    fadeOutSplash(activity, true);
                }
            }
        }, timeoutMs);

        // Gives the ad's web view this activity as its context.
        splashAdView.getWebView().setActivityContext(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();

        if (activity != null) {
            // Passing 0 and 0 turns off the entry transition; finish does the same for the exit.
            activity.overridePendingTransition(0, 0);

            // Marks the session as shown on a background task; the onDone callback then calls
            // onExpandReady on the view if it still exists.
            new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
                @Override
                public void doWork(Void arg) {
                    if (activity != null) {
                        PrefsStore settingsStore = VerveAdSDK.getSettingsStore(activity);
                        if (settingsStore != null) {
                            settingsStore.sessionFor(getActivity()).edit(activity).setShown(true).apply();
                        }
                    }
                }

                @Override
                public void onDone() {
                    if (splashAdView != null) {
                        splashAdView.onExpandReady();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (splashAdView != null) {
            // Resume and pause are forwarded to the view's lifecycle-aware methods.
            splashAdView.resumeIfAutoLifecycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (splashAdView != null) {
            splashAdView.pauseIfAutoLifecycle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (splashAdView != null) {
            // Stopping the activity calls onResizeReady on the view.
            splashAdView.onResizeReady();
        }
    }

    @Override
    public void finish() {
        super.finish();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Inflates the layout and, only when showSplashImage is set, looks up splash drawables by name
     * in the host app's package. Tablet variants are tried first on tablets, then the generic
     * names if neither tablet id was found. If at least one image exists, the stub is inflated,
     * the progress frame is hidden and the image for the current orientation is set.
     */
    void initViews() {
        final Activity activity = getActivity();

        activity.setContentView(R.layout.splash_ad_activity);
        splashContainer = (RelativeLayout) activity.findViewById(R.id.splashContainer);
        progressFrame = activity.findViewById(R.id.progressFrameLay);

        if (showSplashImage) {
            String pkgName = activity.getPackageName();
            //attempt to get different splash image depending on whether it is a tablet or not
            if (AdUtils.isTablet(activity)) {
                portraitImageId = activity.getResources().getIdentifier("verve_tablet_splash", "drawable", pkgName);
                landscapeImageId = activity.getResources().getIdentifier("verve_tablet_splash_land", "drawable", pkgName);
            }

            //attempt to get default splash image
            if (portraitImageId == 0 && landscapeImageId == 0) {
                portraitImageId = activity.getResources().getIdentifier("verve_splash", "drawable", pkgName);
                landscapeImageId = activity.getResources().getIdentifier("verve_splash_land", "drawable", pkgName);
            }

            //if we do have at least one image, show it
            if (portraitImageId > 0 || landscapeImageId > 0) {
                //found the splash, let's add it
                final ViewStub splashImageStub = (ViewStub) activity.findViewById(R.id.splashImageStub);
                // ViewStub.inflate replaces the stub in the layout, so this works only once for
                // each setContentView.
                splashImageContainer = splashImageStub.inflate();

                splashImageView = (ImageView) splashImageContainer.findViewById(R.id.splashImageView);

                progressFrame.setVisibility(View.GONE);

                updateSplashImage(activity.getResources().getConfiguration().orientation);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the view's resources, then detaches the view so that late callbacks and
        // runnables find splashAdView null and stop.
        super.onDestroy();
        if (splashAdView != null) {
            splashAdView.releaseResources();
        }
        releaseAdView();
    }

    /**
     * Clears the listeners, removes the view from splashContainer, cancels its request and nulls
     * the field. The static reference is cleared only if it still points at this view, so a newer
     * splash view stored there is kept.
     */
    private void releaseAdView() {
        if (splashAdView != null) {
            splashAdView.setAdListener(null);

            splashAdView.removeAllViews();
            splashContainer.removeView(splashAdView);
            final SplashAdView lastAdView = SplashAd.lastAdView.get();

            if (lastAdView == splashAdView) {
                SplashAd.lastAdView = new WeakReference<>(null);
            }

            splashAdView.cancelAdRequest();
            splashAdView.releaseResources();
            splashAdView.setSplashAdListener(null);
            splashAdView = null;
        }
    }

    /**
     * Reached only from onAdReady. If the view is gone or not ready, the splash fades out and the
     * activity finishes instead of showing anything.
     */
    private void showAd() {
        if (splashAdView == null || !splashAdView.isAdReady()) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            fadeOutSplash(activity, true);
            return;
        }

        final RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // Add the splash ad to the top of UI stack
        splashContainer.addView(splashAdView, adLayout);
        splashAdView.getWebView().setActivityContext(getActivity());

        // Passing false hides the placeholder without finishing; the activity is finished later by
        // the duration timer below.
        fadeOutSplash(splashContainer.getContext(), false);

        // With a visible splash image, the image gets the fade-in; otherwise the ad view itself
        // does.
        View animView = (showSplashImage && splashImageView != null) ? splashImageView : splashAdView;
        final Animation startAnimation = AnimationUtils.loadAnimation(animView.getContext(), R.anim.splash_ad_fullscreen_fade_in);
        animView.startAnimation(startAnimation);

        // durationMs counts from when the ad was added, so with the defaults the ad stays about
        // 4000 ms plus the fade-out time. The ad view is then faded out, hidden and the activity
        // finished, unless the activity is already finishing or the view was released.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }


                if (splashAdView == null) {
                    return;
                }

                final Animation endAnimation = AnimationUtils.loadAnimation(activity, R.anim.splash_ad_fullscreen_fade_out);
                splashAdView.startAnimation(endAnimation);

                endAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        /* Unused */
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        /* Unused */
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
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
        }, durationMs);
    }

    /**
     * The session store and the timestamp write run off the UI thread through BackgroundTasks.
     */
    private void recordSplashShown() {
        new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
            @Override
            public void doWork(Void arg) {
                PrefsStore settingsStore = VerveAdSDK.getSettingsStore(getActivity());
                if (settingsStore != null) {
                    settingsStore.sessionFor(getActivity()).edit(getActivity()).setTime(System.currentTimeMillis()).apply();
                }
            }
        });
    }

    /**
     * Fades out the splash image container when it exists, otherwise the progress frame, and hides
     * that view at animation end. With shouldFinish true the activity then finishes; this is the
     * path for failure, timeout and a view that is not ready.
     */
    private void fadeOutSplash(Context context, final boolean shouldFinish) {
        final Animation endAnimation = AnimationUtils.loadAnimation(context, R.anim.splash_ad_fullscreen_fade_out);
        endAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* unused */
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* unused */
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
            splashImageContainer.startAnimation(endAnimation);
        } else {
            progressFrame.startAnimation(endAnimation);
        }
    }

    /**
     * The AdListener methods have empty bodies; ad outcomes reach this activity through the
     * SplashAdListener installed in onCreate.
     */
    @Override
    public void onAdLoaded(AdResponse response) {
        // unused
    }

    @Override
    public void onAdError(AdError error) {
        // unused
    }

    @Override
    public void onNoAdReturned(AdResponse response) {
        // unused
    }

    @Override
    public void onAdPageFinished() {
        // unused
    }

    /**
     * Back presses are consumed, so the splash cannot be dismissed with the back key; other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the last recorded splash time in epoch milliseconds, or 0 when no settings store
     * exists. With 0, any elapsed-time check against a normal interval passes.
     */
    public static long getSplashAdLast(@NonNull Context context) {
        PrefsStore prefsStore = VerveAdSDK.getSettingsStore(context);
        if (prefsStore != null) {
            return prefsStore.sessionFor(context).getLastTime();
        } else {
            return 0L;
        }
    }

    /**
     * Any exception from lookup or invocation is swallowed. No request is then running, and the
     * timeout runnable dismisses the splash.
     */
    private void requestAdReflectively(AdRequest adRequest, boolean adminMode) {
        try {
            final Method method = findDeclaredMethod(splashAdView.getClass(), "requestAd");
            method.setAccessible(true);
            method.invoke(splashAdView, adRequest, adminMode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks for a declared method, which may be non-public, with parameters (AdRequest, boolean),
     * first on the given class and then up its superclasses. At Object it stops by throwing
     * NoSuchMethodException.
     */
    private Method findDeclaredMethod(Class clazz, String methodName) throws NoSuchMethodException {
        try {
            return clazz.getDeclaredMethod(methodName, AdRequest.class, boolean.class);
        } catch (NoSuchMethodException e) {
            if (clazz != Object.class) {
                return findDeclaredMethod(clazz.getSuperclass(), methodName);
            } else {
                throw new NoSuchMethodException();
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the portrait or landscape splash image for the new orientation.
        updateSplashImage(newConfig.orientation);
    }

    /**
     * Update the splash image for the given orientation. If no image is shown, no action will be taken.
     *
     * @param orientation The new orientation
     */
    private void updateSplashImage(int orientation) {
        // Does nothing when no image is shown or the ad view has already been released.
        if (!showSplashImage || splashImageView == null || splashAdView == null) {
            return;
        }

        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The landscape image is used only when one was found; otherwise the portrait id applies
        // in both orientations.
        if (isLandscape && landscapeImageId > 0) {
            splashImageView.setImageResource(landscapeImageId);
        } else {
            splashImageView.setImageResource(portraitImageId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touch events
        return true;
    }
}
