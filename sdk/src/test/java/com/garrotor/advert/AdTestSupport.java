package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import localserver.AdServer;
import localserver.LocalServer;

/**
 * What the ad view tests share: the SDK started as a host starts it, its config (from the config
 * stand-in) naming the ad server stand-in, an activity on top, and an ad loaded into a view.
 */
final class AdTestSupport {

    private AdTestSupport() {
    }

    /** Starts the SDK against the stand-ins and an activity; the activity is the returned server's user. */
    static Activity startSdkAndActivity(LocalServer server) throws Exception {
        StartTestSupport.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        AdServer.register(server, "/banner");
        StartTestSupport.configServer(app, server)
                .section("ads_config", "{\"display_base_url\":\"" + server.url("/banner") + "\"}");
        StartTestSupport.initialize(app, "article-partner");
        // The first activity brings the SDK's session up, which loads the config from the stand-in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idleUntil(() -> VerveAdSDK.getConfig(app).getAdEndpoint().getUrl().startsWith(server.url("/banner")), 15000);
        StartTestSupport.dropPermissionRequest(activity);
        return activity;
    }

    /** Waits until the ad view renders its ad, then plays the web view's part: the page has finished. */
    static WebView finishAdPage(AdView adView) throws InterruptedException {
        idleUntil(() -> adView.getWebView() != null && shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null, 10000);
        WebView adPage = adView.getWebView();
        shadowOf(adPage).getWebViewClient().onPageFinished(adPage, shadowOf(adPage).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        return adPage;
    }
}
