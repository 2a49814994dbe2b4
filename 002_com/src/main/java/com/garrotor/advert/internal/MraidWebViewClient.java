/*
 * Follows page loads for the ad view: when a page finishes it reports the view state to the
 * MraidController once per load, then tells a weakly held PageListener. Requests whose URL ends in
 * mraid.js get an empty response and make the controller's onAdDetectedAgain run on the main
 * thread. Subclasses supply the current view state through getState.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.internal.video.VideoWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class MraidWebViewClient extends VideoWebViewClient {
	private boolean pageInjected = false;

	private WeakReference<PageListener> listener = new WeakReference<PageListener>(null);

	protected MraidController controller;

	public MraidWebViewClient(MraidController controller) {
		this.controller = controller;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		pageInjected = false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		markPageReady();
		notifyPageListener(view, url);
	}

	private void notifyPageListener(WebView view, String url) {
		PageListener listener = this.listener.get();
		if (listener != null) {
			listener.onPageLoaded(view, url);
		}
	}

	/**
	 * Runs once per load: onPageStarted clears pageInjected, so a second onPageFinished for the
	 * same load does nothing here. The controller is not told while the state is
	 * WEBVIEW_DESTROYED.
	 */
	private void markPageReady() {
		if (pageInjected) {
			return;
		}

		if (getState() != MraidController.ViewState.WEBVIEW_DESTROYED) {
			controller.changeState(getState());
			controller.onReady2();
		}

		pageInjected = true;
	}

	public void setListener(WeakReference<PageListener> listener) {
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// shouldInterceptRequest runs off the main thread, so the controller call is posted to the
		// main looper. The stream returns -1 on its first read, so the page's request for mraid.js
		// loads nothing.
		if (isMraidUrl(url)) {
			postMraidReady();
			// answer the mraid.js request with an empty page
			return new WebResourceResponse("text/html", "utf-8", new InputStream() {
				@Override
				public int read() throws IOException {
					return -1;
				}
			});
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// mraid.js is also reported from this hook, so the controller may be told more than once
		// for one reference.
		if (isMraidUrl(url)) {
			postMraidReady();
		}

		super.onLoadResource(view, url);
	}

	public boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}

	/**
	 * Matches only when the URL ends exactly so: ".../mraid.js?v=2" does not match.
	 */
	private boolean isMraidUrl(String url) {
		return (url.endsWith("mraid.js"));
	}

	private void postMraidReady() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				controller.onAdDetectedAgain();
			}
		});
	}

	public abstract MraidController.ViewState getState();

	public interface PageListener {
		void onPageLoaded(WebView view, String url);
	}
}
