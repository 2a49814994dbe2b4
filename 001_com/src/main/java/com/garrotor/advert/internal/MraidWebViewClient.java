/*
 * Reports page progress to an MraidController and a page-finished listener. Each onPageStarted
 * clears the loaded flag, so onPageFinished pushes the subclass's getBridgeState and a ready call
 * to the bridge at most once per page load. After that, the weakly held PageFinishedListener gets
 * the finished URL. Any request whose URL ends in "mraid.js" is answered with an empty body, and
 * it makes the bridge call markMraidDetected, posted to the main thread.
 */
package com.garrotor.advert.internal;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.garrotor.advert.internal.webview.BaseWebViewClient;
import com.garrotor.advert.internal.webview.WebViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class MraidWebViewClient extends BaseWebViewClient {

	/**
	 * Guards the one-time ready notification; onPageStarted resets it.
	 */
	private boolean loaded = false;
	private WeakReference<PageFinishedListener> pageListener = new WeakReference<>(null);

	public interface PageFinishedListener {
		void onPageLoaded(WebView webView, String url);
	}

	protected final MraidController bridge;

	protected MraidWebViewClient(MraidController bridge, WebViewListener delegate) {
		super(delegate);

		this.bridge = bridge;
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		super.onPageStarted(webView, url, favicon);

		loaded = false;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);

		// The bridge is updated before the listener, so the listener sees a bridge that is already
		// ready.
		notifyBridgeReady();
		notifyPageFinished(webView, url);
	}

	private void notifyPageFinished(WebView webView, String url) {
		PageFinishedListener listener = pageListener.get();

		if (listener != null) {
			listener.onPageLoaded(webView, url);
		}
	}

	private void notifyBridgeReady() {
		if (loaded) {
			return;
		}

		int state = getBridgeState();

		// State 6 is not forwarded to the bridge.
		if (state != 6) {
			bridge.updateState(getBridgeState());
			bridge.notifyReady();
		}

		// Set even when state 6 skipped the bridge, so no retry happens until the next
		// onPageStarted.
		loaded = true;
	}

	public void setPageListener(WeakReference<PageFinishedListener> listener) {
		pageListener = listener;
	}

	public void setListener(WeakReference<PageFinishedListener> listener) {
		// Same as setPageListener.
		setPageListener(listener);
	}

	protected abstract int getBridgeState();

	public boolean shouldHandlePage(WebView webView, String url) {
		// The base class handles no pages.
		return false;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
		if (isMraidScript(url)) {
			notifyMraidReady();

			// read() returns -1 at once, so the page gets an empty script and the file is not
			// fetched.
			return new WebResourceResponse("text/html", "utf-8", new InputStream() {
				@Override
				public int read() throws IOException {
					return -1;
				}
			});
		} else {
			return super.shouldInterceptRequest(webView, url);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
		// A null request or URL skips detection and falls back to the default handling.
		String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;

		if (!TextUtils.isEmpty(url) && isMraidScript(url)) {
			notifyMraidReady();

			// Answer the MRAID script request with an empty response.
			return new WebResourceResponse("text/html", "utf-8", new InputStream() {
				@Override
				public int read() throws IOException {
					return -1;
				}
			});
		} else {
			return super.shouldInterceptRequest(webView, request);
		}
	}

	@Override
	public void onLoadResource(WebView webView, String url) {
		// Detection can fire both here and on interception, so markMraidDetected may run more than
		// once for one script.
		if (isMraidScript(url)) {
			notifyMraidReady();
		}

		super.onLoadResource(webView, url);
	}

	private boolean isMraidScript(String url) {
		// The match is a case-sensitive suffix check, so "mraid.js?v=2" does not match.
		return url.endsWith("mraid.js");
	}

	private void notifyMraidReady() {
		// Requests may be intercepted on a background thread, so post the bridge call to the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				bridge.markMraidDetected();
			}
		});
	}
}
