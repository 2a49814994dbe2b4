/*
 * Singleton that, once started, registers a handler for the SDK's app state events and launches a
 * SplashAd when the app comes to the foreground. A launch always happens on the first foreground
 * event, and later only when more than interval milliseconds have passed since the last shown
 * splash ad. Settings are read at each event, so setters affect the next launch. start and stop
 * attach and detach the handler by reflection, and both throw if the SDK instance is missing.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Method;

public class SplashAdManager {

	/**
	 * 900000 ms.
	 */
	private static final int DEFAULT_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes

	private class AppStateChangeHandler implements AppStateListener {

		@Override
		public void onAppStateChanged(Activity activity, boolean firstTimeInForeground) {

			if (activity == null) {
				return;
			}

			// Example with interval 900000: a splash ad shown 600000 ms ago gives 600000 ≤ 900000,
			// so it is skipped. One never shown gives now − 0, which is far larger, so it is
			// shown.
			if (!firstTimeInForeground &&
					(System.currentTimeMillis() - SplashAdActivity.getSplashAdLast(activity) <= interval)) {
				return;
			}

			AdRequest adRequest = new AdRequest();
			adRequest.setCategory(category);
			adRequest.setLimitUserTrackingEnabled(limitUserTrackingEnabled);
			SplashAd splashAd = new SplashAd(activity);
			if (!TextUtils.isEmpty(adKeyword)) {
				splashAd.setAdKeyword(adKeyword);
			}
			splashAd.setTimeout(timeout);
			splashAd.setDuration(duration);
			// The splash image is only offered on the very first foreground event.
			splashAd.setShowSplashImage(firstTimeInForeground && showSplashImageOnAppStart);

			splashAd.requestAd(adRequest);
		}
	}


	private int interval = DEFAULT_INTERVAL_MS;
	public static SplashAdManager instance;
	private Category category;
	private int timeout = SplashAdActivity.SPLASH_AD_TIMEOUT_MS;
	private int duration = SplashAdActivity.SPLASH_AD_DURATION_MS;
	private String adKeyword;
	private boolean limitUserTrackingEnabled;
	private boolean showSplashImageOnAppStart;

	/**
	 * Created lazily on the first call and then reused.
	 */
	public static SplashAdManager instance() {
		if (instance == null) {
			instance = new SplashAdManager();
		}
		return instance;
	}

	private SplashAdManager() {
	}

	/**
	 * Any reflection error is only logged, so start or stop then has no effect; the null check is
	 * reached only if getSdk returned.
	 */
	private void setSdkAppStateListener(VerveAdSDK sdk, AppStateListener appStateListener) {
		try {
			if (sdk != null) {
				Method method = sdk.getClass().getDeclaredMethod("setAppStateListener", AppStateListener.class);
				method.setAccessible(true);
				method.invoke(sdk, appStateListener);
			}
		} catch (Exception e) {
			Logger.logDebug("SplashAdManager, error: " + e.getMessage());
		}
	}

	private VerveAdSDK getSdk() {
		VerveAdSDK sdk = VerveAdSDK.instance();
		if (sdk == null) {
			throw new IllegalStateException("Verve AdSDK needs to be initialized before you can use SplashAdManager!");
		}
		return sdk;
	}

	public void start() {
		setSdkAppStateListener(getSdk(), new AppStateChangeHandler());
	}

	public void stop() {
		// Passing null detaches the handler.
		setSdkAppStateListener(getSdk(), null);
	}

	public void setTimeout(int timeout) {
		checkNonNegative(timeout);
		this.timeout = timeout;
	}

	public void setDuration(int duration) {
		checkNonNegative(duration);
		this.duration = duration;
	}

	public void setInterval(int interval) {
		checkNonNegative(interval);
		this.interval = interval;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getInterval() {
		return this.interval;
	}

	public void setAdKeyword(String adKeyword) {
		this.adKeyword = adKeyword;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setLimitUserTrackingEnabled(boolean limitUserTracking) {
		this.limitUserTrackingEnabled = limitUserTracking;
	}

	/**
	 * If true, splash ad manager will also display the splash image on app start.
	 * The default value is false.
	 *
	 * @param showSplashImageOnAppStart
	 */
	public void setShowSplashImageOnAppStart(boolean showSplashImageOnAppStart) {
		this.showSplashImageOnAppStart = showSplashImageOnAppStart;
	}

	/**
	 * Zero is allowed; a timeout or duration of 0 is not put into the intent by SplashAd, so
	 * SplashAdActivity falls back to 1500 or 4000.
	 */
	private void checkNonNegative(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("Value cannot be negative!");
		}
	}
}
