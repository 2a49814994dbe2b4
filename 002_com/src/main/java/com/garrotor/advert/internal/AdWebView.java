/*
 * Builds the web view used for expanded ads. It installs a video-capable chrome client and a
 * web-view client that offers each clicked URL to the ad's click listener, then to the SMS and
 * telephone handlers, and otherwise passes it to the MRAID client. It turns on JavaScript, turns
 * off caching and the wide viewport, and finally registers itself with the controller's JavaScript
 * interface.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MraidController.ViewState;
import com.garrotor.advert.internal.urlhandlers.SmsHandler;
import com.garrotor.advert.internal.urlhandlers.TelHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler.Listener;
import com.garrotor.advert.internal.urlhandlers.UrlHandlerRegistry;
import com.garrotor.advert.internal.video.VideoChromeClient;

public class AdWebView extends  MraidWebView {

    private ClickListenerAdapter adSettings;

    /**
     * This constructor skips setupWebView, so no clients, settings or JavaScript interface are
     * installed.
     */
    public AdWebView(Activity context) {
        super(context);
    }

    public AdWebView(Activity context, MraidController controller, ClickListenerAdapter adSettings) {
        super(context);

        this.adSettings = adSettings;

        setupWebView(controller);
    }

    private void setupWebView(final  MraidController controller) {
        setWebChromeClient(new VideoChromeClient(this));

        setWebViewClient(new MraidWebViewClient(controller) {

            // Added to the registry first, so a non-null click listener sees each URL before the
            // SMS and telephone handlers do. With no settings or a null URL it returns false and
            // leaves the URL to the other handlers.
            class AdClickHandler extends UrlHandler {

                public AdClickHandler() {
                    super(null);
                }

                @Override
                public boolean handleUrl(String url) {
                    if (adSettings != null && url != null) {
                        return adSettings.getClickListener().onAdClicked(null, Uri.parse(url));
                    }

                    return false;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A new listener is built for each navigation. When an SMS or telephone handler
                // fires, the ad view is reached through the controller's weak reference and told
                // the user is leaving the app, unless that view has already been collected.
                Listener urlListener = new Listener() {

                    @Override
                    public void onTriggered() {
                        AdView adView = (AdView) controller.getAdViewRef().get();
                        if (adView != null) {
                            adView.onLeaveApplication();
                        }
                    }

                };

                // A new registry is built on every call, with handlers added in the order click,
                // SMS, telephone.
                UrlHandlerRegistry registry = new UrlHandlerRegistry();

                registry.add(new AdClickHandler());
                registry.add(new SmsHandler(getActivityContext(), urlListener));
                registry.add(new TelHandler(getActivityContext(), urlListener));

                // When no handler claims the URL, the MRAID client's own override logic decides.
                if (registry.dispatch(url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Reports EXPANDED only while the controller is in EXPANDED_WEBVIEW_LOADING, and
            // WEBVIEW_DESTROYED in every other state.
            @Override
            public ViewState getState() {
                return (controller.getState2() == ViewState.EXPANDED_WEBVIEW_LOADING) ?
                        ViewState.EXPANDED : ViewState.WEBVIEW_DESTROYED;
            }

        });

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = getSettings();
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);

        // Plugin state is set only on API 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Runs last, after the settings above have enabled JavaScript.
        controller.addJavascriptInterface(this);
    }

}
