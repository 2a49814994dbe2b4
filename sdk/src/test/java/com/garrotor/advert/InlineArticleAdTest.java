package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garrotor.advert.internal.JsBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class InlineArticleAdTest {

    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private static String article(int paragraphs) {
        StringBuilder html = new StringBuilder("<html><head><title>News</title></head><body>");
        for (int i = 0; i < paragraphs; i++) {
            html.append("<p>Paragraph ").append(i).append(" of the article, long enough to be read.</p>");
        }
        return html.append("</body></html>").toString();
    }

    @Test
    public void anArticleGetsTheInlineSlotAndAnInlineAdPlacedAndResizedThroughTheBridge() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        VerveWebView article = new VerveWebView(activity);
        activity.setContentView(article);
        article.setAdKeyword("article-kw");
        // Out of 0..100: ignored, the slot stays at the middle.
        article.setAdViewLocationPercentage(150);
        String html = article(12);
        article.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // The fragment stands at ContentSplitter's break point; the page gets the detect script.
        AdWebView page = (AdWebView) article.getWebView();
        ShadowWebView shadowPage = shadowOf(page);
        String loaded = shadowPage.getLastLoadDataWithBaseURL().data;
        int breakPoint = new ContentSplitter(html).findBreakPoint(50);
        int slot = loaded.indexOf("<div id=\"vrv_inline_ad_slot\"");
        assertTrue(slot > 0);
        assertTrue(loaded.substring(0, slot).endsWith(html.substring(breakPoint - 40, breakPoint)));
        assertTrue(loaded.contains("src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\""));
        assertTrue(loaded.contains("<body onLoad=\"bodyOnLoad(true)\">"));

        // The page has loaded: the inline ad view is made over it and asks the ad server for an inline ad.
        shadowPage.getWebChromeClient().onProgressChanged(page, 100);
        idleUntil(() -> !server.requests("/banner").isEmpty(), 10000);
        LocalServer.Request request = server.requests("/banner").get(0);
        assertEquals("inline", request.param("pos"));
        assertEquals("300x250", request.param("size"));
        assertEquals("article-kw", request.param("b"));
        InlineAdView adView = page.getInlineAdView();
        View container = page.getContainer();
        assertEquals(article.getChildAt(0), container.getParent());
        assertEquals(View.INVISIBLE, adView.getVisibility());

        // The ad page has loaded in the ad view: the article page is told it can show the ad and asked where the slot is.
        WebView adPage = AdTestSupport.finishAdPage(adView);
        assertEquals("javascript: getInlineFragmentOffset();", shadowPage.getLastLoadedUrl());

        // The page answers through its bridge: the collapsed slot's place, then its size once opened.
        JsBridge bridge = (JsBridge) shadowPage.getJavascriptInterface("MiddleAdAndroidBridge");
        float density = activity.getResources().getDisplayMetrics().density;
        bridge.onImageSizeKnown("{\"top\":300,\"bottom\":300,\"left\":10,\"right\":330}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("javascript: setMiddleAdLoadedSize(undefined, false);", shadowPage.getLastLoadedUrl());
        assertEquals(10 * density, container.getX(), 0.5f);
        assertEquals(300 * density, container.getY(), 0.5f);

        bridge.onAnimationEnd();
        bridge.onResized();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) (300 * density + 0.5f), container.getLayoutParams().width);
        assertEquals((int) (250 * density + 0.5f), container.getLayoutParams().height);

        // An animated resize: each tick sizes the ad's container.
        bridge.onAnimationTick(320, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) (320 * density + 0.5f), container.getLayoutParams().width);
        assertEquals((int) (100 * density + 0.5f), container.getLayoutParams().height);

        // The creative asks for new bounds: within the screen the slot opens to them; beyond it they are refused.
        VerveJsBridge creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");
        creative.requestNewBounds("{\"x\":0,\"y\":0,\"width\":300,\"height\":120}", "{}", "cb1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: setMiddleAdLoadedSize('{\"x\":0,\"y\":0,\"width\":300,\"height\":120}', false);", shadowPage.getLastLoadedUrl());
        // The ad view takes the new size and its creative is told.
        assertEquals("javascript:mraid.notifySizeChangeEventListeners(300,120);", shadowOf(adPage).getLastLoadedUrl());
        creative.requestNewBounds("{\"x\":0,\"y\":0,\"width\":5000,\"height\":120}", "{}", "cb2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adPage).getLastLoadedUrl().startsWith("javascript:vrvsdk.executeRequestNewBoundsCallback(false, 'Not enough space.'"));
    }

    @Test
    public void shortContentGetsNoAdSlot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveWebView article = new VerveWebView(activity);
        activity.setContentView(article);
        String html = "<html><head></head><body><p>Too short for an ad.</p></body></html>";
        article.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        String loaded = shadowOf(article.getWebView()).getLastLoadDataWithBaseURL().data;
        assertFalse(loaded.contains("vrv_inline_ad_slot"));
    }
}
