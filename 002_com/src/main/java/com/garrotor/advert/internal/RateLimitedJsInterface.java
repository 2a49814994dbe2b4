/*
 * Wraps another VRVSDKJavascriptInterface and forwards each script call only while the current
 * one-second window is under its call limit. Excess calls are dropped silently, with no callback
 * reply. All three methods share one counter and one window.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

public class RateLimitedJsInterface implements VRVSDKJavascriptInterface {

	private static final short MAX_CALLS_PER_SECOND = 25;

	private VRVSDKJavascriptInterface delegate;

	private int callCount = 0;

	private long windowStartMillis = 0;

	public RateLimitedJsInterface(VRVSDKJavascriptInterface delegate) {
		this.delegate = delegate;
	}

	/**
	 * The window restarts once 1000 ms have passed since it began. The counter is increased before
	 * the test, so with a limit of 25 only the first 24 calls in a window pass; 30 calls within
	 * 200 ms forward 24 and drop 6.
	 */
	private boolean isWithinRateLimit() {

		long currentTime = System.currentTimeMillis();

		if ((currentTime - windowStartMillis) >= 1000L) {
			windowStartMillis = currentTime;
			callCount = 0;
		}

		callCount++;

		if (callCount < MAX_CALLS_PER_SECOND) {
			return true;
		}

		AdLog.debug("VRVSDK ignoring call (too many calls per second!)");

		return false;

	}

	@Override
	@JavascriptInterface
	public void canOpen(String url, String js_callback) {
		if (!isWithinRateLimit()) return;
		delegate.canOpen(url, js_callback);
	}

	@Override
	@JavascriptInterface
	public void share(String service, String text, String url, String imageUrl, String js_callback) {
		if (!isWithinRateLimit()) return;
		delegate.share(service, text, url, imageUrl, js_callback);
	}

	@Override
	@JavascriptInterface
	public void scheduleLocalNotification(String text, String date, String js_callback) {
		if (!isWithinRateLimit()) return;
		delegate.scheduleLocalNotification(text, date, js_callback);
	}

}
