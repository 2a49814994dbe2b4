package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.appnexus.opensdk.MediatedBannerAdView;
import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.mediation.AppNexusExtras;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;
import com.garrotor.advert.vast.InterstitialVideoAdActivityTr;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.AdServer;
import localserver.LocalServer;
import localserver.VastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The mediation adapters as their hosts run them: the mediation SDK (MoPub, Google Ads, AppNexus)
 * makes the adapter by its class name, asks it for an ad from the ad server stand-in, shows it and
 * hears the result through its own listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationAdaptersTest {
    private static final String MEDIATION = "com.garrotor.advert.mediation.";

    private LocalServer server;
    private AdServer adServer;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        VerveLog.setLogLevel(Log.ERROR);
        server.close();
    }

    /** The SDK started by the host app, its config naming the ad server stand-in. */
    private void startDisplay() throws Exception {
        adServer = AdServer.register(server, "/banner");
        activity = FullscreenTestSupport.startSdk(server).get();
    }

    /** The SDK started by the host app, its config naming the VAST server stand-in. */
    private void startVideo() throws Exception {
        StartTestSupport.resetSdk();
        VastTestSupport.start(RuntimeEnvironment.getApplication(), server, "videohost");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void awaitEvents(int count) throws InterruptedException {
        FullscreenTestSupport.idleUntil(() -> events.size() >= count, step -> {
            if (InterstitialAd.lastAdView != null && InterstitialAd.lastAdView.get() != null) {
                FullscreenTestSupport.finishPageLoad(InterstitialAd.lastAdView.get());
            }
        });
    }

    private LocalServer.Request lastAdRequest() {
        List<LocalServer.Request> asked = server.requests("/banner");
        return asked.get(asked.size() - 1);
    }

    /** The ad activity the SDK asked for, started; back ends it. */
    private void showAndCloseByBack() throws InterruptedException {
        Intent started = FullscreenTestSupport.nextAdActivity(activity);
        ActivityController<FullscreenAdActivity> shown = Robolectric.buildActivity(FullscreenAdActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shown.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video activity the SDK asked for, started and played to its end. */
    private void playVideoToItsEnd() throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialVideoAdActivityTr.class.getName(), started.getComponent().getClassName());
        ActivityController<InterstitialVideoAdActivityTr> shown = Robolectric.buildActivity(InterstitialVideoAdActivityTr.class, started).setup();
        VideoView video = shown.get().findViewById(R.id.verve_video_player);
        MediaPlayer media = VastTestSupport.prepareAndRender(video, 15000);
        VastTestSupport.awaitHit(server, "impression", 1);
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        VastTestSupport.awaitHit(server, "complete", 1);
        StartTestSupport.idleUntil(() -> shown.get().isFinishing(), 5000);
    }

    // MoPub

    private final com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener moPubBanner =
            new com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener() {
        @Override public void onBannerLoaded(View view) { events.add("loaded " + view.getClass().getSimpleName()); }
        @Override public void onBannerFailed(MoPubErrorCode code) { events.add("failed " + code.name()); }
        @Override public void onBannerExpanded() { events.add("expanded"); }
        @Override public void onBannerCollapsed() { events.add("collapsed"); }
        @Override public void onBannerClicked() { events.add("clicked"); }
        @Override public void onBannerImpression() { events.add("impression"); }
        @Override public void onLeaveApplication() { events.add("left"); }
    };

    private final com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener moPubInterstitial =
            new com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener() {
        @Override public void onInterstitialLoaded() { events.add("loaded"); }
        @Override public void onInterstitialFailed(MoPubErrorCode code) { events.add("failed " + code.name()); }
        @Override public void onInterstitialShown() { events.add("shown"); }
        @Override public void onInterstitialClicked() { events.add("clicked"); }
        @Override public void onInterstitialImpression() { events.add("impression"); }
        @Override public void onLeaveApplication() { events.add("left"); }
        @Override public void onInterstitialDismissed() { events.add("dismissed"); }
    };

    private static Map<String, Object> localExtras(Category category) {
        VerveExtras extras = VerveExtras.emptyExtras();
        extras.setCategory(category);
        Map<String, Object> local = new HashMap<>();
        local.put(VerveExtras.EXTRAS_LABEL, extras);
        return local;
    }

    private static Map<String, String> serverExtras(String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    @Test
    public void moPubBannerLoadsTheAdOfItsServerExtrasIntoItsView() throws Exception {
        startDisplay();
        MoPubHost.loadBanner(MEDIATION + "VWMoPubCustomEventBanner_Android", activity, moPubBanner,
                localExtras(Category.SPORTS), serverExtras("AD_KEYWORD", "mopubkw", "ad_width", "300", "ad_height", "250"));
        awaitEvents(1);

        assertEquals("[loaded AdView]", events.toString());
        LocalServer.Request asked = lastAdRequest();
        assertEquals("mopubkw", asked.param("b"));
        assertEquals("300x250", asked.param("size"));
        assertEquals("110", asked.param("c"));
    }

    @Test
    public void moPubBannerReportsNoFillAndItsConfigurationErrors() throws Exception {
        startDisplay();
        adServer.answer("empty", AdServer.Kind.NO_AD);
        MoPubHost.loadBanner(MEDIATION + "VWMoPubCustomEventBanner_Android", activity, moPubBanner,
                null, serverExtras("ad_keyword", "empty", "ad_width", "320", "ad_height", "50"));
        awaitEvents(1);
        assertEquals("[failed NETWORK_NO_FILL]", events.toString());

        events.clear();
        int asked = server.requests("/banner").size();
        MoPubHost.loadBanner(MEDIATION + "VWMoPubCustomEventBanner_Android", activity, moPubBanner,
                null, serverExtras("ad_keyword", "kw", "ad_width", "320px", "ad_height", "50"));
        MoPubHost.loadBanner(MEDIATION + "VWMoPubCustomEventBanner_Android", activity, moPubBanner,
                null, serverExtras("ad_keyword", "kw", "ad_width", "321", "ad_height", "50"));
        MoPubHost.loadBanner(MEDIATION + "VWMoPubCustomEventBanner_Android", RuntimeEnvironment.getApplication(), moPubBanner,
                null, serverExtras("ad_keyword", "kw", "ad_width", "320", "ad_height", "50"));
        assertEquals("[failed ADAPTER_CONFIGURATION_ERROR, failed ADAPTER_CONFIGURATION_ERROR, failed ADAPTER_CONFIGURATION_ERROR]",
                events.toString());
        assertEquals(asked, server.requests("/banner").size());
    }

    @Test
    public void moPubInterstitialIsLoadedShownAndDismissed() throws Exception {
        startDisplay();
        com.mopub.mobileads.CustomEventInterstitial adapter = MoPubHost.loadInterstitial(MEDIATION + "VWMoPubCustomEventInterstitial_Android",
                activity, moPubInterstitial, localExtras(Category.SPORTS), serverExtras("ad_keyword", "interkw"));
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());
        assertEquals("interkw", lastAdRequest().param("b"));
        assertEquals("inter", lastAdRequest().param("adunit"));

        MoPubHost.show(adapter);
        showAndCloseByBack();
        assertEquals("[loaded, shown, dismissed]", events.toString());
    }

    @Test
    public void moPubVideoInterstitialIsLoadedShownAndDismissed() throws Exception {
        startVideo();
        com.mopub.mobileads.CustomEventInterstitial adapter = MoPubHost.loadInterstitial(MEDIATION + "VWMoPubCustomEventVideoInterstitial_Android",
                activity, moPubInterstitial, localExtras(Category.SPORTS), serverExtras("ad_keyword", "videohost"));
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());
        assertEquals("videohost", server.requests("/vast").get(0).param("b"));

        MoPubHost.show(adapter);
        playVideoToItsEnd();
        assertEquals("[loaded, shown, dismissed]", events.toString());
    }

    // Google DFP

    private final CustomEventBannerListener dfpBanner = new CustomEventBannerListener() {
        @Override public void onAdLoaded(View view) { events.add("loaded " + view.getClass().getSimpleName()); }
        @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdLeftApplication() { events.add("left"); }
    };

    private final CustomEventInterstitialListener dfpInterstitial = new CustomEventInterstitialListener() {
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdLeftApplication() { events.add("left"); }
    };

    private static Bundle dfpExtras(String partnerKeyword) {
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword(partnerKeyword);
        extras.setCategory(Category.SPORTS);
        Bundle bundle = new Bundle();
        bundle.putParcelable(VerveExtras.EXTRAS_LABEL, extras);
        return bundle;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    @Test
    public void dfpBannerLoadsTheAdOfItsParameterOrReportsTheFailureCode() throws Exception {
        startDisplay();
        CustomEventBanner adapter = (CustomEventBanner) create(MEDIATION + "VWDFPCustomEventBanner_Android");
        adapter.requestBannerAd(activity, dfpBanner, "dfpkw", new com.google.android.gms.ads.AdSize(300, 250), null, null);
        awaitEvents(1);
        assertEquals("[loaded AdView]", events.toString());
        assertEquals("dfpkw", lastAdRequest().param("b"));
        assertEquals("300x250", lastAdRequest().param("size"));

        // no parameter: the keyword of the extras; no ad, then an error status
        adServer.answer("nofill", AdServer.Kind.NO_AD);
        ((CustomEventBanner) create(MEDIATION + "VWDFPCustomEventBanner_Android"))
                .requestBannerAd(activity, dfpBanner, "", new com.google.android.gms.ads.AdSize(320, 50), null, dfpExtras("nofill"));
        awaitEvents(2);
        server.answerError("/banner", 500);
        ((CustomEventBanner) create(MEDIATION + "VWDFPCustomEventBanner_Android"))
                .requestBannerAd(activity, dfpBanner, "dfpkw", new com.google.android.gms.ads.AdSize(320, 50), null, null);
        awaitEvents(3);
        assertEquals("[loaded AdView, failed 3, failed 0]", events.toString());
    }

    @Test
    public void dfpInterstitialIsLoadedOpenedAndClosed() throws Exception {
        startDisplay();
        CustomEventInterstitial adapter = (CustomEventInterstitial) create(MEDIATION + "VWDFPCustomEventInterstitial_Android");
        adapter.requestInterstitialAd(activity, dfpInterstitial, "dfpinter", null, null);
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());
        assertEquals("dfpinter", lastAdRequest().param("b"));

        adapter.showInterstitial();
        showAndCloseByBack();
        assertEquals("[loaded, opened, closed]", events.toString());
    }

    @Test
    public void dfpVideoInterstitialIsLoadedShownAndClosed() throws Exception {
        startVideo();
        CustomEventInterstitial adapter = (CustomEventInterstitial) create(MEDIATION + "VWDFPCustomEventVideoInterstitial_Android");
        adapter.requestInterstitialAd(activity, dfpInterstitial, "videohost", null, null);
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());

        adapter.showInterstitial();
        playVideoToItsEnd();
        assertEquals("[loaded, opened, closed]", events.toString());
    }

    // AppNexus

    private final com.appnexus.opensdk.AdListener appNexus = new com.appnexus.opensdk.AdListener() {
        @Override public void onAdLoaded(com.appnexus.opensdk.AdView adView) { events.add("loaded"); }
        @Override public void onAdRequestFailed(com.appnexus.opensdk.AdView adView, ResultCode resultCode) { events.add("failed " + resultCode); }
        @Override public void onAdCollapsed(com.appnexus.opensdk.AdView adView) { events.add("collapsed"); }
    };

    /** The app's AppNexus ad view, with the extras put on it as its custom keywords. */
    private com.appnexus.opensdk.AdView appNexusView(AppNexusExtras extras) {
        com.appnexus.opensdk.AdView view = new com.appnexus.opensdk.AdView(activity);
        view.setAdListener(appNexus);
        if (extras != null) {
            extras.setParamsToAdView(view);
        }
        return view;
    }

    @Test
    public void appNexusBannerLoadsWithTheExtrasAppliedAsKeywords() throws Exception {
        startDisplay();
        AppNexusExtras extras = new AppNexusExtras();
        extras.setPartnerKeyword("appnexuskw");
        extras.setCategory(Category.SPORTS);
        extras.setDguid("device-7");
        com.appnexus.opensdk.AdView view = appNexusView(extras);

        MediatedBannerAdView adapter = (MediatedBannerAdView) create(MEDIATION + "VWAppNexusCustomEventBanner_Android");
        View banner = adapter.requestAd(new MediatedBannerAdViewController(view), activity, "", "uid-1", 728, 90,
                new TargetingParameters(view.getCustomKeywords()));
        awaitEvents(1);

        assertEquals("[loaded]", events.toString());
        assertEquals(R.id.verve_appnexus_banner_ad_view, banner.getId());
        LocalServer.Request asked = lastAdRequest();
        assertEquals("appnexuskw", asked.param("b"));
        assertEquals("110", asked.param("c"));
        assertEquals("device-7", asked.param("dguid"));
        assertEquals("728x90", asked.param("size"));
    }

    @Test
    public void appNexusInterstitialIsLoadedShownAndCollapsed() throws Exception {
        startDisplay();
        com.appnexus.opensdk.AdView view = appNexusView(null);
        MediatedInterstitialAdView adapter = (MediatedInterstitialAdView) create(MEDIATION + "VWAppNexusCustomEventInterstitial_Android");
        adapter.requestAd(new MediatedInterstitialAdViewController(view), activity, "appnexusinter", "uid-2", null);
        awaitEvents(1);
        assertEquals("[loaded]", events.toString());
        assertTrue(adapter.isReady());
        assertEquals("appnexusinter", lastAdRequest().param("b"));

        adapter.show();
        showAndCloseByBack();
        assertEquals("[loaded, collapsed]", events.toString());
    }

    @Test
    public void appNexusParameterComesBeforeTheTargetingKeywordAndAnUnknownSizeFails() throws Exception {
        startDisplay();
        AppNexusExtras extras = new AppNexusExtras();
        extras.setPartnerKeyword("fromtargeting");
        com.appnexus.opensdk.AdView view = appNexusView(extras);
        view.addCustomKeywords("age", "30");
        MediatedBannerAdView adapter = (MediatedBannerAdView) create(MEDIATION + "VWAppNexusCustomEventBanner_Android");
        adapter.requestAd(new MediatedBannerAdViewController(view), activity, "fromparameter", "uid-3", 300, 250,
                new TargetingParameters(view.getCustomKeywords()));
        awaitEvents(1);
        LocalServer.Request asked = lastAdRequest();
        assertEquals("fromparameter", asked.param("b"));
        // no category in the targeting: news and information; other AppNexus keywords stay out
        assertEquals("97", asked.param("c"));
        assertNull(asked.param("age"));

        int requests = server.requests("/banner").size();
        View banner = ((MediatedBannerAdView) create(MEDIATION + "VWAppNexusCustomEventBanner_Android"))
                .requestAd(new MediatedBannerAdViewController(appNexusView(null)), activity, "kw", "uid-4", 100, 100, null);
        assertEquals("[loaded, failed INVALID_REQUEST]", events.toString());
        assertEquals(requests, server.requests("/banner").size());
        assertEquals(R.id.verve_appnexus_banner_ad_view, banner.getId());
    }

    // Deprecated adapter names

    @Test
    public void deprecatedAdapterNamesWarnAndLoadAsTheAdaptersTheyStandFor() throws Exception {
        startDisplay();
        VerveAdSDK.instance().setLogPrintLevel(Log.WARN);
        ShadowLog.reset();
        MoPubHost.loadBanner("com.mopub.mobileads.VerveBannerAlt", activity, moPubBanner,
                null, serverExtras("ad_keyword", "oldmopub", "ad_width", "320", "ad_height", "50"));
        awaitEvents(1);
        CustomEventInterstitial dfp = (CustomEventInterstitial) create(MEDIATION + "VerveCustomEventInterstitial");
        dfp.requestInterstitialAd(activity, dfpInterstitial, "olddfp", null, null);
        awaitEvents(2);

        assertEquals("[loaded AdView, loaded]", events.toString());
        List<String> warnings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VerveAdSdk")) {
            if (item.type == Log.WARN && item.msg.contains("deprecated")) {
                warnings.add(item.msg);
            }
        }
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("com.mopub.mobileads.VerveBannerAlt")
                && warnings.get(0).contains("MoPub adapter " + MEDIATION + "VWMoPubCustomEventBanner_Android"));
        assertTrue(warnings.get(1), warnings.get(1).contains(MEDIATION + "VerveCustomEventInterstitial")
                && warnings.get(1).contains("DFP adapter " + MEDIATION + "VWDFPCustomEventInterstitial_Android"));
    }
}
