package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class StylingMetadataTest {

    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /** The JSON a javascript: callback URL hands the creative, with the SDK's \\u escapes undone. */
    static JSONObject callbackJson(String url) throws Exception {
        Matcher escaped = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url.substring(url.indexOf("('") + 2, url.indexOf("','")));
        StringBuffer json = new StringBuffer();
        while (escaped.find()) {
            escaped.appendReplacement(json, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escaped.group(1), 16))));
        }
        escaped.appendTail(json);
        return new JSONObject(json.toString());
    }

    @Test
    public void theCreativeGetsTheHostLayoutsAsUnexpandedAndExpandedStyle() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);
        AdView banner = new AdView(activity);
        screen.addView(banner, new ViewGroup.LayoutParams(320, 50));

        // The host's collapsed look: a vertical bar of a headline, a button, an icon and a framed caption.
        LinearLayout collapsed = new LinearLayout(activity);
        collapsed.setOrientation(LinearLayout.VERTICAL);
        collapsed.setBackgroundColor(Color.WHITE);
        TextView headline = new TextView(activity);
        headline.setText("Headline");
        collapsed.addView(headline);
        Button buy = new Button(activity);
        buy.setText("Buy");
        collapsed.addView(buy);
        collapsed.addView(new ImageView(activity));
        FrameLayout captionFrame = new FrameLayout(activity);
        TextView caption = new TextView(activity);
        caption.setText("Caption");
        captionFrame.addView(caption);
        collapsed.addView(captionFrame);
        // The expanded look: a frame holding an image.
        FrameLayout expanded = new FrameLayout(activity);
        expanded.addView(new ImageView(activity));
        assertTrue(banner.setStylingMetadata(collapsed, expanded));

        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);

        // The creative asks for the styling through the SDK's page bridge.
        VerveJsBridge creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");
        creative.getStyling("cb7");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(adPage).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:vrvsdk.executeStandardCallback(") && url.endsWith("','cb7');"));
        JSONObject answer = callbackJson(url);
        assertTrue(answer.getBoolean("success"));

        JSONObject bar = answer.getJSONObject("styling").getJSONObject("unexpandedStyle").getJSONObject("view");
        assertEquals("LinearLayout", bar.getString("type"));
        assertEquals("vertical", bar.getString("orientation"));
        assertTrue(bar.getJSONObject("frame").getInt("width") <= 320);
        JSONArray parts = bar.getJSONArray("subviews");
        assertEquals(4, parts.length());
        assertEquals("Headline", parts.getJSONObject(0).getJSONObject("label").getString("text"));
        assertEquals("Buy", parts.getJSONObject(1).getJSONObject("button").getString("text"));
        assertTrue(parts.getJSONObject(2).has("imageView"));
        JSONObject frame = parts.getJSONObject(3).getJSONObject("view");
        assertEquals("FrameLayout", frame.getString("type"));
        assertEquals("Caption", frame.getJSONArray("subviews").getJSONObject(0).getJSONObject("label").getString("text"));

        JSONObject open = answer.getJSONObject("styling").getJSONObject("expandedStyle").getJSONObject("view");
        assertEquals("FrameLayout", open.getString("type"));
        assertTrue(open.getJSONArray("subviews").getJSONObject(0).has("imageView"));
    }

    @Test
    public void aHostViewWithPlainLayoutParamsIsParsedWithNoMargins() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);
        AdView banner = new AdView(activity);
        screen.addView(banner, new ViewGroup.LayoutParams(320, 50));

        // A list row, say, that carries its list's plain layout params.
        TextView row = new TextView(activity);
        row.setText("Row");
        row.setLayoutParams(new ViewGroup.LayoutParams(320, 50));
        assertTrue(banner.setStylingMetadata(row, null));
        JSONObject label = banner.getStylingMetadata().getJSONObject("unexpandedStyle").getJSONObject("label");
        assertEquals("Row", label.getString("text"));
        assertEquals(0, label.getJSONObject("frame").getJSONObject("margin").getInt("left"));
    }

    @Test
    public void aLayoutWithAnUnsupportedViewSetsNoStylingAndTheCreativeIsToldSo() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);
        AdView banner = new AdView(activity);
        screen.addView(banner, new ViewGroup.LayoutParams(320, 50));

        LinearLayout collapsed = new LinearLayout(activity);
        collapsed.addView(new TextView(activity));
        collapsed.addView(new ProgressBar(activity));
        assertFalse(banner.setStylingMetadata(collapsed, null));
        assertFalse(banner.isStylingMetadataSet());

        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);
        ((VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk")).getStyling("cb8");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = callbackJson(shadowOf(adPage).getLastLoadedUrl());
        assertFalse(answer.getBoolean("success"));
        assertEquals("No style metadata set.", answer.getString("error"));
    }
}
