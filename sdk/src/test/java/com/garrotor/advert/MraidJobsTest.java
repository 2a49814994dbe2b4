package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.BrowserActivity;
import com.garrotor.advert.internal.CloseControlView;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.AdWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/**
 * The MRAID jobs as a creative runs them: a banner AdView renders an HTML creative, the test plays the
 * web view (page finished, the creative's calls on the object registered as inova_android_mraid) and
 * reads the javascript: URLs the SDK sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidJobsTest {
    private Activity activity;
    private AdView adView;
    private AdWebView webView;
    private MraidJsBridge mraid;
    private final List<String> events = new ArrayList<>();

    @Before
    public void renderCreative() throws Exception {
        // No SDK started: nothing an earlier test's start left (the ad view asks the SDK's instance).
        StartTestSupport.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        adView = new AdView(activity);
        adView.setMraidListener(new MRAIDListener() {
            @Override
            public void onStateChange(MRAIDState state) {
                events.add("state " + state);
            }

            @Override
            public void onClose(MRAIDState state) {
                events.add("close " + state);
            }
        });
        adView.setOnLeaveAppListener(() -> events.add("left"));
        root.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Ad ad = new Ad();
        ad.setUseRawResponse(true);
        ad.setRawResponse("<script src=\"mraid.js\"></script><div id=\"ad\">creative</div>");
        adView.renderAd(ad);
        webView = adView.getWebView();
        awaitLoaded(shadowOf(webView), "creative");
        mraid = (MraidJsBridge) shadowOf(webView).getJavascriptInterface("inova_android_mraid");
    }

    private static void awaitLoaded(ShadowWebView web, String text) throws InterruptedException {
        for (int i = 0; i < 250 && (web.getLastLoadDataWithBaseURL() == null || !web.getLastLoadDataWithBaseURL().data.contains(text)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains(text));
    }

    /** Runs the main looper task by task and gives back each javascript: URL the web view was sent. */
    private static List<String> sent(AdWebView web) {
        List<String> urls = new ArrayList<>();
        String last = shadowOf(web).getLastLoadedUrl();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadowOf(web).getLastLoadedUrl();
            if (now != last) {
                urls.add(now.replace("javascript:mraid.", ""));
                last = now;
            }
        }
        return urls;
    }

    private List<String> pageFinished() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The ad view has its first layout (its own size, not a change) before the page finishes.
        for (int i = 0; i < 100 && (adView.getHeight() == 0 || adView.isLayoutRequested()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(adView.getHeight() > 0);
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/mraid.js");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        return sent(webView);
    }

    private AdActivity startExpanded(String url) {
        mraid.expand(url);
        assertTrue(sent(webView).contains("notifyStateChangeEventListeners('expanded');"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BrowserActivity.class.getName(), intent.getStringExtra("adActivityClassName"));
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    private static CloseControlView closeControl(View view) {
        if (view instanceof CloseControlView) {
            return (CloseControlView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CloseControlView found = closeControl(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int dp(int px) {
        return (int) (px / activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void pageFinishedMakesTheCreativeReadyInDefaultStateViewableAndSized() {
        List<String> urls = pageFinished();

        assertEquals(Arrays.asList("notifyStateChangeEventListeners('default');",
                "notifyViewableChangeEventListeners(true);", "notifyReadyEventListeners();"), urls);
        assertTrue("the mraid.js request marks the creative as MRAID", adView.getMraidBridge().isMraidDetected());
        assertEquals("default", mraid.getState());
        assertEquals("inline", mraid.getPlacementType());
        assertTrue(mraid.isViewable());

        // The host sizes the ad view: its layout params say so too, so a layout pass still to come keeps the size.
        adView.setLayoutParams(new FrameLayout.LayoutParams(300, 100));
        adView.layout(0, 0, 300, 100);
        assertEquals(Arrays.asList("notifySizeChangeEventListeners(" + dp(300) + "," + dp(100) + ");"), sent(webView));
        assertEquals(Arrays.asList("state DEFAULT"), events);
    }

    @Test
    public void theStateListenerIsStillToldAfterTheHeapIsCollected() {
        WeakReference<Object> collected = new WeakReference<>(new Object());
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        pageFinished();
        assertEquals(Arrays.asList("state DEFAULT"), events);
    }

    @Test
    public void expandWithoutUrlShowsTheAdFullScreenWithACloseControlAndCloseGoesBackToDefault() {
        pageFinished();
        AdActivity expanded = startExpanded(null);

        assertSame(expanded.getWindow().getDecorView(), webView.getRootView());
        assertTrue((expanded.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        CloseControlView close = closeControl(expanded.getWindow().getDecorView());
        assertNotNull(close.getChildAt(0).getBackground());

        close.getChildAt(0).performClick();
        List<String> urls = sent(webView);

        assertTrue(urls.toString(), urls.contains("notifyStateChangeEventListeners('default');"));
        assertTrue(expanded.isFinishing());
        assertSame(adView, webView.getParent());
        assertEquals(Arrays.asList("state DEFAULT", "state EXPANDED", "state DEFAULT", "close DEFAULT"), events);
    }

    @Test
    public void expandWithUrlLoadsThePageInANewWebViewAndBackClosesIt() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            server.route("/landing", request -> LocalServer.Response.text(200, "text/html", "<p>landing page</p>"));
            pageFinished();
            AdActivity expanded = startExpanded(server.url("/landing"));

            MraidController controller = adView.getMraidBridge();
            AdWebView page = controller.getWebView();
            assertTrue(page != webView);
            assertEquals(View.INVISIBLE, webView.getVisibility());
            awaitLoaded(shadowOf(page), "landing page");
            assertEquals(1, server.requests("/landing").size());
            assertSame(expanded.getWindow().getDecorView(), page.getRootView());
            assertNotNull(closeControl(expanded.getWindow().getDecorView()));
            shadowOf(page).getWebViewClient().onPageFinished(page, server.url("/landing"));
            assertTrue(sent(page).contains("notifyStateChangeEventListeners('expanded');"));

            expanded.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            sent(page);

            assertTrue(expanded.isFinishing());
            assertEquals(1, controller.getState());
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertTrue(events.contains("close DEFAULT"));
        }
    }

    @Test
    public void resizeMovesTheAdIntoAContainerOfThatSizeAtThatOffsetWithItsCloseRegion() {
        pageFinished();
        int[] before = new int[2];
        webView.getLocationOnScreen(before);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        mraid.setResizeProperties("{\"width\":200,\"height\":100,\"offsetX\":10,\"offsetY\":20,\"customClosePosition\":\"bottom-left\"}");

        mraid.resize();
        List<String> urls = sent(webView);

        assertTrue(urls.toString(), urls.contains("notifyStateChangeEventListeners('resized');"));
        FrameLayout container = (FrameLayout) webView.getParent();
        assertSame(activity.getWindow().getDecorView(), container.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (200 * density), params.width);
        assertEquals((int) (100 * density), params.height);
        assertEquals((int) ((10 + dp(before[0] - frame.left)) * density) + frame.left, params.leftMargin);
        assertEquals((int) ((20 + dp(before[1] - frame.top)) * density) + frame.top, params.topMargin);
        CloseControlView close = (CloseControlView) container.findViewWithTag("closeControl");
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.LEFT,
                ((FrameLayout.LayoutParams) close.getChildAt(0).getLayoutParams()).gravity);

        close.getChildAt(0).performClick();
        urls = sent(webView);

        assertTrue(urls.toString(), urls.contains("notifyStateChangeEventListeners('default');"));
        assertSame(adView, webView.getParent());
        assertEquals(Arrays.asList("state DEFAULT", "state RESIZED", "state DEFAULT", "close DEFAULT"), events);
    }

    @Test
    public void resizeThatBreaksTheRulesSendsAnErrorEventAndKeepsTheState() {
        pageFinished();

        mraid.resize();
        assertEquals(Arrays.asList("notifyErrorEventListeners('resize properties are not set','resize');"), sent(webView));

        mraid.setResizeProperties("{\"width\":200,\"offsetX\":0,\"offsetY\":0}");
        assertEquals(Arrays.asList("notifyErrorEventListeners('Missing property: height','setResizeProperties');"), sent(webView));

        mraid.setResizeProperties("{\"width\":30,\"height\":30,\"offsetX\":0,\"offsetY\":0}");
        mraid.resize();
        assertEquals(Arrays.asList("notifyErrorEventListeners('entire close region is not visible','resize');"), sent(webView));
        assertEquals("default", mraid.getState());
        assertSame(adView, webView.getParent());
    }

    @Test
    public void orientationPropertiesForceOrLockTheExpandedActivity() {
        pageFinished();
        AdActivity expanded = startExpanded(null);

        mraid.setOrientationProperties("{\"allowOrientationChange\":true,\"forceOrientation\":\"landscape\"}");
        sent(webView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, expanded.getRequestedOrientation());

        mraid.setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"none\"}");
        sent(webView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, expanded.getRequestedOrientation());

        mraid.setOrientationProperties("{\"allowOrientationChange\":true}");
        sent(webView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, expanded.getRequestedOrientation());

        mraid.setOrientationProperties("{\"allowOrientationChange\":\"maybe\"}");
        assertEquals(Arrays.asList("notifyErrorEventListeners('parsing properties failed','setOrientationProperties');"), sent(webView));
    }

    @Test
    public void useCustomCloseHidesTheDefaultCloseIndicator() {
        pageFinished();
        AdActivity expanded = startExpanded(null);
        View region = closeControl(expanded.getWindow().getDecorView()).getChildAt(0);

        mraid.useCustomClose(true);
        sent(webView);
        assertNull(region.getBackground());

        mraid.useCustomClose(false);
        sent(webView);
        assertNotNull(region.getBackground());
    }

    @Test
    public void openStartsTheTargetAndTellsTheHostTheUserLeft() {
        pageFinished();

        mraid.open("market://details?id=com.example.game");
        sent(webView);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());
        assertTrue(events.contains("left"));

        mraid.open("https://example.com/offer");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/offer", browser.getStringExtra("InternalBrowserActivity.Url"));
    }

    @Test
    public void sizesAndPositionsAreTheViewsNumbersInDp() throws Exception {
        assertNull("not ready yet", mraid.getMaxSize());
        assertTrue(sent(webView).contains("notifyErrorEventListeners('called before mraid is ready','getMaxSize');"));
        pageFinished();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        android.graphics.Point screen = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        int[] web = new int[2];
        webView.getLocationOnScreen(web);
        int[] ad = new int[2];
        adView.getLocationOnScreen(ad);

        assertEquals("{\"width\":" + dp(frame.width()) + ",\"height\":" + dp(frame.height()) + "}", mraid.getMaxSize());
        assertEquals("{\"width\":" + dp(screen.x) + ",\"height\":" + dp(screen.y) + "}", mraid.getScreenSize());
        JSONObject current = new JSONObject(mraid.getCurrentPosition());
        assertEquals(dp(web[1] - frame.top), current.getInt("y"));
        assertEquals(dp(webView.getWidth()), current.getInt("width"));
        assertEquals(dp(webView.getHeight()), current.getInt("height"));
        JSONObject initial = new JSONObject(mraid.getDefaultPosition());
        assertEquals(dp(ad[0] - frame.left), initial.getInt("x"));
        assertEquals(dp(adView.getWidth()), initial.getInt("width"));
        assertEquals(dp(adView.getHeight()), initial.getInt("height"));
    }

    @Test
    public void currentPositionAskedWhileStillLoadingIsTheWebViewsSize() throws Exception {
        JSONObject current = new JSONObject(mraid.getCurrentPosition());

        assertEquals(dp(webView.getWidth()), current.getInt("width"));
        assertEquals(dp(webView.getHeight()), current.getInt("height"));
    }

    @Test
    public void aWholePageWithoutAHeadStillGetsTheMraidController() throws Exception {
        AdView page = new AdView(activity);
        ((FrameLayout) adView.getParent()).addView(page);
        Ad ad = new Ad();
        ad.setUseRawResponse(true);
        ad.setRawResponse("<html><body><script src=\"mraid.js\"></script><div>whole page</div></body></html>");
        page.renderAd(ad);
        awaitLoaded(shadowOf(page.getWebView()), "whole page");

        String loaded = shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(loaded, loaded.startsWith("<html><head><script type=\"text/javascript\">"));
        assertTrue(loaded, loaded.contains("var mraid = (function() {"));
    }
}
