package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ScrollVisibilityTest {

    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /** The last javascript: call the creative's page got, and the JSON it handed over. */
    private static String last(WebView adPage) throws Exception {
        String url = shadowOf(adPage).getLastLoadedUrl();
        return url.substring(0, url.indexOf('(')) + " " + StylingMetadataTest.callbackJson(url.replace("');", "','');"));
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The host's screen: a 320x50 banner above a long page in the scroll view, tracked by it. */
    private static AdView bannerAtTheTopOf(ScrollView scroller) {
        Activity activity = (Activity) scroller.getContext();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(column);
        activity.setContentView(scroller);
        AdView banner = new AdView(activity);
        column.addView(banner, new ViewGroup.LayoutParams(320, 50));
        column.addView(new View(activity), new ViewGroup.LayoutParams(320, 2000));
        banner.setViewInteraction(scroller);
        return banner;
    }

    @Test
    public void scrollingABannerOutOfAScrollViewReportsHiddenBelowHalfAndVisibleAboveIt() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        ScrollView scroller = new ScrollView(activity);
        AdView banner = bannerAtTheTopOf(scroller);

        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);
        VerveJsBridge creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");
        creative.subscribeVisibilityChangeListener("cbv");
        creative.subscribeScrollDataListener("cbs");
        tick();

        // 25 of its 50 px scrolled away: half shows, which is not above half, hidden; 10 px away:
        // 80 % shows, visible again.
        scroller.scrollTo(0, 25);
        tick();
        assertEquals("javascript:vrvsdk.executeVisibilityChangeListeners {\"state\":\"hidden\"}", last(adPage));
        scroller.scrollTo(0, 10);
        tick();
        assertEquals("javascript:vrvsdk.executeVisibilityChangeListeners {\"state\":\"visible\"}", last(adPage));
    }

    @Test
    public void aBannerInARecyclerViewGetsItsScrollPositionAndVisibility() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        AdView banner = new AdView(activity);
        banner.setLayoutParams(new RecyclerView.LayoutParams(320, 50));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = viewType == 0 ? banner : new View(activity);
                if (viewType != 0) {
                    row.setLayoutParams(new RecyclerView.LayoutParams(320, 100));
                }
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        banner.setViewInteraction(list);

        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);
        VerveJsBridge creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");
        creative.subscribeVisibilityChangeListener("cbv");
        creative.subscribeScrollDataListener("cbs");
        tick();
        creative.sendScrollDataEvent("cb0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:vrvsdk.executeStandardCallback {\"success\":false,\"error\":\"No last scroll state.\"}", last(adPage));

        // 40 px scrolled: the creative gets the list's frame, content and offset and the ad's place in it.
        list.scrollBy(0, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:vrvsdk.executeScrollEventListeners {\"adView\":{\"frame\":{\"x\":0,\"y\":-40,\"width\":320,\"height\":50}},"
                + "\"scrollView\":{\"frame\":{\"x\":0,\"y\":0,\"width\":320,\"height\":" + list.getHeight() + "},"
                + "\"contentSize\":{\"width\":320,\"height\":550},\"offset\":{\"x\":0,\"y\":40}}}", last(adPage));
        // The creative asks for the last scroll data again: the same JSON comes back.
        String scrolled = last(adPage).substring(last(adPage).indexOf(' '));
        creative.sendScrollDataEvent("cbr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:vrvsdk.executeStandardCallback" + scrolled, last(adPage));
        // 20 % of the banner shows: hidden.
        tick();
        assertEquals("javascript:vrvsdk.executeVisibilityChangeListeners {\"state\":\"hidden\"}", last(adPage));
        assertEquals(false, creative.isVisible());

        // Unsubscribed from both, the creative hears no more scrolling or visibility.
        creative.unsubscribeScrollDataListener("cbu");
        creative.unsubscribeVisibilityChangeListener("cbw");
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, -40);
        tick();
        assertEquals("javascript:vrvsdk.executeStandardCallback {\"success\":true}", last(adPage));
    }

    @Test
    public void aResizedAdScrolledBelowNinetyPercentIsClosed() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        ScrollView scroller = new ScrollView(activity);
        AdView banner = bannerAtTheTopOf(scroller);

        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);
        MraidJsBridge mraid = (MraidJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_mraid");
        mraid.setResizeProperties("{\"width\":320,\"height\":100,\"offsetX\":0,\"offsetY\":0,\"allowOffscreen\":true}");
        mraid.resize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resized", mraid.getState());
        tick();
        assertEquals("resized", mraid.getState());

        // 80 % of the ad view shows: below 90 % the resized ad is closed back to its banner size.
        scroller.scrollTo(0, 10);
        tick();
        assertEquals("default", mraid.getState());
        assertEquals("javascript:mraid.notifySizeChangeEventListeners(320,50);", shadowOf(adPage).getLastLoadedUrl());
    }
}
