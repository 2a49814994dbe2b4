/*
 * Process-wide singleton that holds splash-ad settings and, through start, registers an app-state
 * listener with the SDK by reflection. On each state change the listener asks whether ads are on.
 * If they are, it requests a SplashAd when the app may show a splash image or when the configured
 * interval has passed since the last recorded splash. The request carries the stored timeout,
 * duration, keyword, category and image flag. start and stop need the SDK to be initialized first;
 * otherwise they only log a warning.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SplashAdManager {

    /**
     * volatile together with the double-checked lock in instance(), so other threads see a fully
     * constructed object.
     */
    private static volatile SplashAdManager sharedInstance;

    /**
     * How often a splash ad will be shown by default (15 min)
     */
    private static final int SPLASH_AD_INTERVAL_MS = 1000 * 60 * 15;

    /**
     * Milliseconds compared with the time since getSplashAdLast; the default of 15 minutes is
     * 900000 ms.
     */
    private int interval = SPLASH_AD_INTERVAL_MS;

    private int timeoutMs = SplashAdActivity.SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SplashAdActivity.SPLASH_AD_DURATION_MS;

    private boolean showSplashImageOnStart;

    private String adKeyword;

    private Category category;

    private SplashAdManager() {

    }

    public static SplashAdManager instance() {
        if (sharedInstance == null) {
            synchronized (SplashAdManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SplashAdManager();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Calls the SDK's declared, possibly non-public setAppStateListener on its runtime class.
     * Every failure is ignored silently, and stop passes null in place of a listener.
     */
    private void registerAppStateListener(VerveAdSDK adSDK, AppStateListener stateListener) {
        try {
            if (adSDK != null) {
                Method appStateListenerMethod = adSDK.getClass().getDeclaredMethod("setAppStateListener", AppStateListener.class);
                appStateListenerMethod.setAccessible(true);
                appStateListenerMethod.invoke(adSDK, stateListener);
            }
        } catch (Exception sdkEX) {
            //ignore exception
        }
    }

    /**
     * Throws when the SDK instance is missing; start and stop catch this and log it.
     */
    private VerveAdSDK getSdk() throws IllegalStateException {
        final VerveAdSDK sdk = VerveAdSDK.instance();
        if (sdk == null) {
            throw new IllegalStateException("Verve AdSDK needs to be initialized before you can use SplashAdManager!");
        }
        return sdk;
    }

    public void start() {
        try {
            registerAppStateListener(getSdk(), new SplashStateListener());
        } catch (Exception ex) {
            VerveLog.warn("Cannot start Splash Manager: AdSdk is not initialized!");
        }
    }

    public void stop() {
        try {
            registerAppStateListener(getSdk(), null);
        } catch (Exception ex) {
            VerveLog.warn("Cannot stop Splash Manager: AdSdk is not initialized!");
        }
    }

    public void setTimeout(int timeout) {
        // Negative values throw IllegalArgumentException and 0 is accepted. The stored values are
        // read only when a request is built, so changes affect later splash ads only.
        checkNonNegative(timeout);
        this.timeoutMs = timeout;
    }

    public void setDuration(int duration) {
        checkNonNegative(duration);
        this.durationMs = duration;
    }

    public void setInterval(int interval) {
        checkNonNegative(interval);
        this.interval = interval;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    public int getDuration() {
        return durationMs;
    }

    public int getInterval() {
        return interval;
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setShowSplashImageOnAppStart(boolean showSplashImageOnStart) {
        this.showSplashImageOnStart = showSplashImageOnStart;
    }

    private void checkNonNegative(int number) {
        if (number < 0) {
            throw new IllegalArgumentException("Value cannot be negative!");
        }
    }

    private class SplashStateListener implements AppStateListener {

        @Override
        public void onAppStateChanged(final Activity activity, final boolean canShowSplashImage) {

            if (activity != null) {
                VerveAdSDK.isOn(activity, new VerveAdSDK.IsOnCallback() {
                    @Override
                    public void onResult(boolean isOn) {
                        if (isOn && activity != null) {
                            if (canShowSplashImage || System.currentTimeMillis() - SplashAdActivity.getSplashAdLast(activity) > interval) {
                                AdRequest adRequest = new AdRequest();
                                // setCategory takes no null; without one the request keeps its default.
                                if (category != null) {
                                    adRequest.setCategory(category);
                                }

                                SplashAd splashAd = new SplashAd(activity);
                                if (!TextUtils.isEmpty(adKeyword)) {
                                    splashAd.setAdKeyword(adKeyword);
                                }
                                splashAd.setTimeout(timeoutMs);
                                splashAd.setDuration(durationMs);
                                // The splash image is shown only when both this state change and
                                // the manager setting allow it.
                                splashAd.setShowSplashImage(canShowSplashImage && showSplashImageOnStart);

                                splashAd.requestAd(adRequest);
                            }
                        }
                    }
                });
            }
        }
    }
}
