package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

/**
 * Commands a creative sends on the SDK bridge (inova_android_vrvsdk) of a served banner; each
 * answer is read from the executeStandardCallback URL sent back and from the Intent started.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBridgeCommandsTest {
    private LocalServer server;

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    private static JSONObject answer(WebView adPage, String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(adPage).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:vrvsdk.executeStandardCallback(") && url.endsWith("','" + callbackId + "');"));
        return StylingMetadataTest.callbackJson(url);
    }

    @Test
    public void shareNotificationsAndCanOpenAnswerTheCreative() throws Exception {
        server = LocalServer.start();
        Activity activity = AdTestSupport.startSdkAndActivity(server);
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        AdView banner = new AdView(activity);
        screen.addView(banner);
        banner.requestAd(new AdRequest());
        WebView adPage = AdTestSupport.finishAdPage(banner);
        VerveJsBridge creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");

        creative.share("mail", "Look at this", "https://127.0.0.1/offer", "", "c1");
        assertTrue(answer(adPage, "c1").getBoolean("success"));
        Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(String.valueOf(mail.getExtras()), String.valueOf(mail.getExtras()).contains("https://127.0.0.1/offer"));
        creative.share("email", "Look at this", "", "", "c0");
        assertEquals("Service unknown.", answer(adPage, "c0").getString("error"));

        creative.share("email", "", "", "", "c2");
        assertEquals("No data to share.", answer(adPage, "c2").getString("error"));

        creative.scheduleLocalNotification("Sale starts", "Mon, 21 Dec 2026 10:00:00 GMT", "c3");
        assertTrue(answer(adPage, "c3").getBoolean("success"));
        creative.scheduleLocalNotification("Sale starts", "next monday", "c4");
        assertEquals("Notification date missing or invalid.", answer(adPage, "c4").getString("error"));

        creative.canOpen("https://127.0.0.1/offer", "c5");
        assertFalse(answer(adPage, "c5").getBoolean("result"));
        creative.canOpen("", "c6");
        assertEquals("Invalid Scheme/URL.", answer(adPage, "c6").getString("error"));

        creative.userLocation("c7");
        assertEquals("No location available", answer(adPage, "c7").getString("error"));
        creative.getDeviceAttributes("c8");
        assertTrue(answer(adPage, "c8").getBoolean("success"));
        creative.getMediaPlaybackRequiresUserAction("c9");
        assertTrue(answer(adPage, "c9").has("result"));
    }
}
