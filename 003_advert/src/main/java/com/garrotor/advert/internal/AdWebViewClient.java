/*
 * Drives ad WebView loads: on each page finish it tells the MRAID bridge, once per load, the state
 * a subclass reports, and then calls an optional weakly held listener. Requests ending in mraid.js
 * get an empty body and are reported to the bridge on the main thread.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.internal.webview.BaseWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class AdWebViewClient extends BaseWebViewClient {
	
	protected MRAIDBridge mraidBridge;
	
	/**
	 * Cleared at each page start and set after the first finish, so repeated finish callbacks for
	 * one load do not notify the bridge again.
	 */
	private boolean pageReady = false;
	
	private WeakReference<PageFinishedListener> pageFinishedListener = new WeakReference<PageFinishedListener>(null);
	
	public AdWebViewClient(MRAIDBridge mraidBridge) {
		this.mraidBridge = mraidBridge;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		pageReady = false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// The bridge goes first, so it already has its loaded state when the listener runs.
		notifyBridgeReady();
		
		notifyPageFinished(view, url);
	}
	
	private void notifyPageFinished(WebView view, String url) {
		PageFinishedListener listener = pageFinishedListener.get();
		if (listener != null) {
			listener.onPageFinished(view, url);
		}
	}
	
	private void notifyBridgeReady() {
		if (pageReady) {
			return;
		} else if (getMraidLoadedState() != MRAIDBridge.InternalState.WEBVIEW_DESTROYED) {
			mraidBridge.setStateAndNotify(getMraidLoadedState());
			mraidBridge.onReady();
		}
		
		pageReady = true;
	}
	
	public abstract MRAIDBridge.InternalState getMraidLoadedState();
	
	public void setPageFinishedListener(WeakReference<PageFinishedListener> wListener) {
		this.pageFinishedListener = wListener;
	}
	
	public interface PageFinishedListener {
		
		void onPageFinished(WebView view, String url);
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if(isMraidJsUrl(url)) {
			requestMraidJs();
			
			// The stream hits end-of-stream at once, so the page gets an empty mraid.js while the
			// bridge is told it was requested.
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
		if(isMraidJsUrl(url)) {
			requestMraidJs();
		}
		
		super.onLoadResource(view, url);
	}
	
	public boolean overrideUrlLoading(WebView view, String url) {
		return false;
	}
	
	private boolean isMraidJsUrl(String url) {
		// Suffix match only: 'x/mraid.js' matches, but 'x/mraid.js?v=1' does not.
		return url.endsWith("mraid.js");
	}
	
	private void requestMraidJs() {
		// shouldInterceptRequest can run off the main thread, so the bridge call is posted to the
		// main looper.
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	mraidBridge.onMraidJsRequested();
		    }
		});
	}
}
