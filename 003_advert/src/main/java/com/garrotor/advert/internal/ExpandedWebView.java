package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.browser.OpenActions;
import com.garrotor.advert.internal.browser.SchemeHandler;
import com.garrotor.advert.internal.browser.UrlOpener;
import com.garrotor.advert.internal.web.AdWebChromeClient;

public class ExpandedWebView extends AdWebView {
	private ExpandedAdClickHandler adClickListenerObserver;
	public ExpandedWebView(final Activity activity) {
		super(activity);
	}

	public ExpandedWebView(final Activity activity, final MraidController bridge, ExpandedAdClickHandler adClickListenerObserver) {
		super(activity);
		this.adClickListenerObserver = adClickListenerObserver;
		setupWebView(bridge);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final MraidController mraidBridge) {
		setWebChromeClient(new AdWebChromeClient(this));

		MraidWebViewClient webViewClient = new MraidWebViewClient(mraidBridge, mraidBridge.getAdViewRef().get()) {
			class ClickUrlOpener extends OpenActions {
				public ClickUrlOpener() {
					// Opens no URL itself, so it needs no listener. It only hands the click to the
					// observer.
					super(null);
				}

				@Override
				public boolean openInBrowser(String url) {
					// Returns false when there is no observer or the host set no listener, which
					// lets the next opener or the default handling deal with the URL.
					if (ExpandedWebView.this.adClickListenerObserver != null
							&& ExpandedWebView.this.adClickListenerObserver.getAdClickedListener() != null && url != null) {
						return ExpandedWebView.this.adClickListenerObserver.getAdClickedListener().onAdClicked(null, Uri.parse(url));
					} else {
						return false;
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				OpenActions.OpenCallback listener = new OpenActions.OpenCallback() {
					@Override
					public void onDismissed() {
						// the bridge held by AdWebViewClient
						AdView adView = bridge.getAdViewRef().get();
						if (adView != null) {
							adView.onLeaveApplication();
						}
					}
				};

				UrlOpener handler = new UrlOpener();
				// Added first, so the click observer gets the first chance at every URL before the
				// SMS and tel openers.
				handler.addHandler(new ClickUrlOpener());
				handler.addHandler(new SchemeHandler(ExpandedWebView.this.getActivityContext(), listener));
				// A URL that no opener claims goes to the client's default handling.
				return handler.open(url) ? true : super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public int getBridgeState() {
				// Expanded (2) is reported only when BrowserActivity set the expanded-loading state
				// (5) before loading the expand URL. Any other finished load is reported as 6, the
				// web-view-destroyed state, which the client does not forward.
				if (bridge.getState() == 5) {
					return 2;
				} else {
					return 6;
				}
			}
		};

		setWebViewClient(webViewClient);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setJavaScriptEnabled(true);

		// Plugin state is set only on API 18 and below, where the setting still has an effect.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Called last, after JavaScript is enabled and the clients are set, so the bridge
		// interface is in place on a fully configured view.
		mraidBridge.injectBridge(this);
	}
}
