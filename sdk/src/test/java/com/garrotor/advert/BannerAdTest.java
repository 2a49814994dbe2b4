package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.garrotor.advert.prefs.PrefsStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import localserver.AdServer;
import localserver.ConfigServer;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Banner ads as a host app shows them: an AdView in a resumed activity of an initialized SDK,
 * reaching the ad server stand-in through the config's ad and content endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    private static final String PARTNER_KEYWORD = "partnerkw";

    private Application app;
    private LocalServer server;
    private AdServer ads;
    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new process: no SDK state left from an earlier test.
        for (String name : new String[]{"instance", "contextRef", "settingsStore", "cachedMode", "partnerKeyword", "lifecycleTracker"}) {
            Field field = VerveAdSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        ads = AdServer.register(server, "/banner");
        ConfigServer.register(server, "/config")
                .section("ads_config", "{\"display_base_url\":\"" + server.url("/banner") + "\"}")
                .section("template_base_url_config", "{\"url\":\"" + server.url("/content/") + "\"}");
        PrefsStore prefs = VerveAdSDK.getSettingsStore(app);
        prefs.getEndpointSettings(app).edit(app).setEndpoint(server.url("/config?noEnc=1")).commit();
        AtomicReference<VerveAdSDK> initialized = new AtomicReference<>();
        VerveAdSDK.initialize(app, PARTNER_KEYWORD, initialized::set);
        idleUntil(() -> initialized.get() != null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        activity.setContentView(new LinearLayout(activity));
        // The app coming to the foreground refreshes the config; AdViews made after it take its
        // ad and content endpoints.
        idleUntil(() -> VerveAdSDK.getConfig(app).getAdEndpoint().getUrl().equals(server.url("/banner")));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private AdView addBanner(AdView view) throws InterruptedException {
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.addView(view);
        view.setAdListener(new AdListener() {
            public void onAdLoaded(AdResponse r) { events.add("loaded"); }
            public void onAdError(AdError e) { events.add("error " + e.getError()); }
            public void onNoAdReturned(AdResponse r) { events.add("noad"); }
            public void onAdPageFinished() { events.add("page"); }
        });
        return view;
    }

    private static boolean flag(AdView view, String name) {
        try {
            Field field = AdView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String request(AdView view, AdRequest request) throws InterruptedException {
        int before = events.size();
        view.requestAd(request);
        idleUntil(() -> events.size() > before);
        return events.get(before);
    }

    private String loadedHtml(AdView view) throws InterruptedException {
        idleUntil(() -> view.webView != null && shadowOf(view.webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void bannerRequestSendsTheQueryAndShowsTheRawCreative() throws Exception {
        prefsAdInfo("ad-id-1", false);
        AdView view = addBanner(new AdView(activity));
        AdRequest request = new AdRequest();
        request.setCategories(Arrays.asList(Category.SPORTS, Category.NEWS_AND_INFORMATION_LOCAL));
        assertEquals("loaded", request(view, request));

        LocalServer.Request sent = server.requests("/banner").get(0);
        assertEquals(PARTNER_KEYWORD, sent.param("b"));
        assertEquals("110,84", sent.param("c"));
        assertEquals("anap", sent.param("p"));
        assertEquals("s", sent.param("sc"));
        assertEquals(VerveAdSDK.sdkVersion(), sent.param("alv"));
        assertEquals(app.getPackageName(), sent.param("appid"));
        assertNotNull(sent.param("appver"));
        assertEquals("2", sent.param("cc"));
        assertNotNull(sent.param("sid"));
        assertEquals("false", sent.param("iframe"));
        assertEquals("ad-id-1", sent.param("ui"));
        assertEquals("g", sent.param("uis"));
        assertNull(sent.param("size"));

        String html = loadedHtml(view);
        assertTrue(html, html.contains("banner ad 320x50 for " + PARTNER_KEYWORD));
        assertTrue(html, html.contains("var vrvenv="));
        assertEquals(server.url("/content/"), shadowOf(view.webView).getLastLoadDataWithBaseURL().baseUrl);

        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        client.onPageFinished(view.webView, server.url("/content/"));
        idleUntil(() -> events.contains("page"));
    }

    private void prefsAdInfo(String id, boolean lat) {
        com.garrotor.advert.prefs.LatInfoEditor editor = VerveAdSDK.getSettingsStore(app).getLatInfoStore(app).edit(app);
        editor.setAdvertisingId(id);
        editor.setLimitAdTracking(lat);
        editor.setProvider("g");
        editor.apply();
    }

    @Test
    public void imageAdOfAMediumRectangleShowsImageClickAndTrackingPixel() throws Exception {
        ads.answer("imagekw", AdServer.Kind.IMAGE);
        AdView view = addBanner(new AdView(activity));
        view.setAdSize(AdSize.MEDIUM_RECTANGLE);
        view.setAdKeyword("imagekw");
        assertEquals("loaded", request(view, new AdRequest()));

        LocalServer.Request sent = server.requests("/banner").get(0);
        assertEquals("imagekw", sent.param("b"));
        assertEquals("300x250", sent.param("size"));
        String html = loadedHtml(view);
        assertTrue(html, html.contains(server.url(AdServer.IMAGE_PATH)));
        assertTrue(html, html.contains(server.url(AdServer.TRACKING_PATH)));
    }

    @Test
    public void noAdServerErrorsAndBrokenDocumentsReachTheListener() throws Exception {
        AdView view = addBanner(new AdView(activity));
        ads.answer(PARTNER_KEYWORD, AdServer.Kind.NO_AD);
        assertEquals("noad", request(view, new AdRequest()));
        ads.answer(PARTNER_KEYWORD, AdServer.Kind.BAD_XML);
        assertEquals("error BAD_RESPONSE", request(view, new AdRequest()));
        ads.answer(PARTNER_KEYWORD, AdServer.Kind.RAW);
        server.answerError("/banner", 500);
        assertEquals("error BAD_RESPONSE", request(view, new AdRequest()));
        server.answerError("/banner", 404);
        assertEquals("error INVALID_REQUEST", request(view, new AdRequest()));
    }

    @Test
    public void aRequestWhileTheHostIsPausedIsInvalid() throws Exception {
        AdView view = addBanner(new AdView(activity));
        idleUntil(() -> flag(view, "sdkReady"));
        controller.pause();
        assertTrue(flag(view, "paused"));
        assertEquals("error INVALID_REQUEST", request(view, new AdRequest()));
        assertTrue(server.requests("/banner").isEmpty());
    }

    @Test
    public void anAdViewFromLayoutAttributesTakesKeywordAndSize() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_keyword, "layoutkw")
                .addAttribute(R.attr.ad_size, "TABLET_BANNER")
                .build();
        AdView view = addBanner(new AdView(activity, attrs));
        assertEquals("loaded", request(view, new AdRequest()));
        LocalServer.Request sent = server.requests("/banner").get(0);
        assertEquals("layoutkw", sent.param("b"));
        assertEquals("728x90", sent.param("size"));
        assertEquals(AdSize.TABLET_BANNER, view.getAdSize());
    }

    @Test
    public void aClickGoesToTheClickedListenerFirstThenToTheBrowser() throws Exception {
        AdView view = addBanner(new AdView(activity));
        List<Uri> clicked = new ArrayList<>();
        view.setAdClickedListener((ad, uri) -> clicked.add(uri));
        List<String> left = new ArrayList<>();
        view.setOnLeaveAppListener(() -> left.add("left"));
        assertEquals("loaded", request(view, new AdRequest()));
        loadedHtml(view);
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        // the SDK's own start (its permission request) is not the click's
        StartTestSupport.dropPermissionRequest(activity);
        String click = server.url(AdServer.CLICK_PATH) + "?b=" + PARTNER_KEYWORD + "&size=320x50";

        assertTrue(client.shouldOverrideUrlLoading(view.webView, click));
        assertEquals(Uri.parse(click), clicked.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        view.setAdClickedListener(null);
        assertTrue(client.shouldOverrideUrlLoading(view.webView, click));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(click, browser.getStringExtra("InternalBrowserActivity.Url"));
        // the in-app browser does not leave the app
        assertTrue(left.isEmpty());

        assertTrue(client.shouldOverrideUrlLoading(view.webView, click + "#vrvextbrowser=yes"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse(click), external.getData());
        assertEquals(Arrays.asList("left"), left);
    }

    @Test
    public void aBannerMadeInTheShownActivityIsResumedWhenItsInitFinishes() throws Exception {
        AdView view = addBanner(new AdView(activity));
        idleUntil(() -> flag(view, "sdkReady"));
        assertTrue(flag(view, "resumed"));
    }

    @Test
    public void hostLifecyclePausesResumesAndDestroysTheView() throws Exception {
        AdView view = addBanner(new AdView(activity));
        idleUntil(() -> flag(view, "sdkReady"));
        assertFalse(flag(view, "paused"));
        controller.pause();
        assertTrue(flag(view, "paused"));
        controller.resume();
        assertFalse(flag(view, "paused"));

        view.setAutoLifecycleHandling(false);
        view.pause();
        assertTrue(flag(view, "paused"));
        view.resume();
        assertFalse(flag(view, "paused"));
        view.setAutoLifecycleHandling(true);

        assertEquals("loaded", request(view, new AdRequest()));
        loadedHtml(view);
        controller.pause().stop().destroy();
        assertNull(view.webView);
    }

    @Test
    public void destroyingOneOfTwoBannersLeavesTheOtherOnTheHostLifecycle() throws Exception {
        AdView destroyed = addBanner(new AdView(activity));
        AdView kept = addBanner(new AdView(activity));
        idleUntil(() -> flag(destroyed, "sdkReady") && flag(kept, "sdkReady"));
        destroyed.destroy();
        controller.pause();
        assertTrue(flag(kept, "paused"));
    }

    @Test
    public void trackingBeaconAndInlineQueryCarryTheAdQuery() throws Exception {
        VerveAdApi api = new VerveAdApi(app);
        api.setBaseAdUrl(server.url("/banner?b=" + PARTNER_KEYWORD));
        AdRequest request = new AdRequest();
        request.setCategory(Category.SPORTS);
        api.sendTrackingBeacon(server.url(AdServer.TRACKING_PATH + "?r=7"), request, AdSize.MEDIUM_RECTANGLE);
        LocalServer.Request beacon = server.await(AdServer.TRACKING_PATH, 1, 10000);
        assertEquals("7", beacon.param("r"));
        assertEquals(PARTNER_KEYWORD, beacon.param("b"));
        assertEquals("110", beacon.param("c"));
        assertEquals("300x250", beacon.param("size"));

        String query = api.getInlineAdUriQuery(new AdRequest());
        assertTrue(query, query.contains("pos=inline"));
        assertTrue(query, query.startsWith("b=" + PARTNER_KEYWORD + "&c=97&p=anap"));
    }

    @Test
    public void anInterstitialServerErrorWithoutCauseReachesItsListener() throws Exception {
        VerveAdApi api = new VerveAdApi(app);
        api.setBaseAdUrl(server.url("/banner?b=" + PARTNER_KEYWORD));
        InterstitialAd interstitial = new InterstitialAd(activity, api);
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            public void onAdReady() { events.add("ready"); }
            public void onAdFailed(AdError adError) { events.add("failed " + adError.getError()); }
            public void onNoAdReturned() { events.add("noad"); }
            public void onAdClosed() { events.add("closed"); }
        });
        server.answerError("/banner", 404);
        interstitial.requestAd(new AdRequest());
        idleUntil(() -> !events.isEmpty());
        assertEquals("failed INVALID_REQUEST", events.get(0));
        assertEquals("inter", server.requests("/banner").get(0).param("adunit"));
    }
}
