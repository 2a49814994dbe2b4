package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;

public class ExpandedWebView extends AdWebView {
	private ExpandedAdClickListenerObserver adClickListenerObserver;
	public ExpandedWebView(final Activity activity) {
		super(activity);
	}

	public ExpandedWebView(final Activity activity, final MRAIDBridge bridge, ExpandedAdClickListenerObserver adClickListenerObserver) {
		super(activity);
		this.adClickListenerObserver = adClickListenerObserver;
		setupWebView(bridge);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final MRAIDBridge mraidBridge) {
		setWebChromeClient(new VideoWebChromeClient(this));

		AdWebViewClient webViewClient = new AdWebViewClient(mraidBridge) {
			class ClickUrlOpener extends UrlOpener {
				public ClickUrlOpener() {
					// Opens no URL itself, so it needs no listener. It only hands the click to the
					// observer.
					super(null);
				}

				@Override
				public boolean openUrl(String url) {
					// Returns false when there is no observer, which lets the next opener or the
					// default handling deal with the URL.
					if (ExpandedWebView.this.adClickListenerObserver != null && url != null) {
						return ExpandedWebView.this.adClickListenerObserver.getAdClickedListener().onAdClicked(null, Uri.parse(url));
					} else {
						return false;
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				UrlOpener.UrlOpenerListener listener = new UrlOpener.UrlOpenerListener() {
					@Override
					public void onLeaveApplication() {
						// the bridge held by AdWebViewClient
						AdView adView = (AdView) bridge.getAdViewRef().get();
						if (adView != null) {
							adView.onLeaveApplication();
						}
					}
				};

				UrlHandler handler = new UrlHandler();
				// Added first, so the click observer gets the first chance at every URL before the
				// SMS and tel openers.
				handler.addUrlOpener(new ClickUrlOpener());
				handler.addUrlOpener(new SMSUrlOpener(ExpandedWebView.this.getActivityContext(), listener));
				handler.addUrlOpener(new TelUrlOpener(ExpandedWebView.this.getActivityContext(), listener));
				// A URL that no opener claims goes to AdWebViewClient's default handling.
				return handler.handleUrl(url) ? true : super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public MRAIDBridge.InternalState getMraidLoadedState() {
				// EXPANDED is reported only when ExpandedAdActivity set EXPANDED_WEBVIEW_LOADING
				// before loading the expand URL. Any other finished load is reported as
				// WEBVIEW_DESTROYED.
				if (bridge.getStateType() == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING) {
					return MRAIDBridge.InternalState.EXPANDED;
				} else {
					return MRAIDBridge.InternalState.WEBVIEW_DESTROYED;
				}
			}
		};

		setWebViewClient(webViewClient);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setJavaScriptEnabled(true);

		// Plugin state is set only on API 18 and below, where the setting still has an effect.
		if (Build.VERSION.SDK_INT <= 18) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Called last, after JavaScript is enabled and the clients are set, so the bridge
		// interface is in place on a fully configured view.
		mraidBridge.initJavascriptInterface(this);
	}
}
