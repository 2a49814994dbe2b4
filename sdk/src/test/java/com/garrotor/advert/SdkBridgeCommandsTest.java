package com.garrotor.advert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;

import java.util.ArrayList;
import java.util.List;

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

    private Activity activity;
    private AdView banner;
    private WebView adPage;
    private VerveJsBridge creative;

    /** A host screen showing a banner served by the stand-in; its creative's SDK bridge object. */
    private void serveBanner() throws Exception {
        server = LocalServer.start();
        activity = AdTestSupport.startSdkAndActivity(server);
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        banner = new AdView(activity);
        screen.addView(banner, new FrameLayout.LayoutParams(320, 50));
        banner.requestAd(new AdRequest());
        adPage = AdTestSupport.finishAdPage(banner);
        creative = (VerveJsBridge) shadowOf(adPage).getJavascriptInterface("inova_android_vrvsdk");
    }

    /** Calls the bridge as a page does: from the web view's own bridge thread, not the main one. */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        bridge.join();
    }

    @Test
    public void shareNotificationsAndCanOpenAnswerTheCreative() throws Exception {
        serveBanner();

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

    @Test
    public void theCreativeMakesTheWindowTransparentAndSetsZonesWhereTouchesAreIgnored() throws Exception {
        serveBanner();
        fromPage(() -> creative.setWindowTransparent("t1"));
        assertTrue(answer(adPage, "t1").getBoolean("success"));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) banner.getBackground()).getColor());

        // a zone 60 to 160 dp below the ad's top (the ad is 50 high, under the action bar): a touch there
        // never reaches the page, one beside it does
        List<String> reached = new ArrayList<>();
        adPage.setOnTouchListener((view, event) -> reached.add((int) event.getRawX() + "," + (int) event.getRawY()));
        fromPage(() -> creative.setTouchIgnoreZones("[{\"x\":0,\"y\":60,\"width\":100,\"height\":100}]", "t2"));
        assertTrue(answer(adPage, "t2").getBoolean("result"));
        adPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 150, 0));
        adPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 150, 0));
        assertEquals("[200,150]", reached.toString());

        // a zone without its size: the list is refused and cleared
        fromPage(() -> creative.setTouchIgnoreZones("[{\"x\":0,\"y\":60}]", "t3"));
        JSONObject refused = answer(adPage, "t3");
        assertFalse(refused.getBoolean("result"));
        assertTrue(refused.getString("error"), refused.getString("error").contains("width"));
        adPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 150, 0));
        assertEquals("[200,150, 50,150]", reached.toString());
    }

    @Test
    public void registerCreativeKeepsTheCreativeIdAndRefusesOneWithout() throws Exception {
        serveBanner();
        fromPage(() -> creative.registerCreative("{\"ctg\":\"creative-42\"}", "r1"));
        assertTrue(answer(adPage, "r1").getBoolean("success"));
        assertEquals("creative-42", ReflectionHelpers.callInstanceMethod(banner, "getCreativeId"));

        fromPage(() -> creative.registerCreative("{\"name\":\"no id\"}", "r2"));
        assertEquals("The Creative ID (\"ctg\") is required for registration.", answer(adPage, "r2").getString("error"));
        fromPage(() -> creative.registerCreative("{\"ctg\":", "r3"));
        assertFalse(answer(adPage, "r3").getBoolean("success"));
    }

    @Test
    public void aDeviceAttributesSubscriberHearsVolumeChangesUntilItUnsubscribes() throws Exception {
        serveBanner();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        fromPage(() -> creative.subscribeDeviceAttributesListener("d1"));
        assertTrue(answer(adPage, "d1").getBoolean("success"));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        String heard = shadowOf(adPage).getLastLoadedUrl();
        assertTrue(heard, heard.startsWith("javascript:vrvsdk.executeDeviceAttributesListeners("));
        assertEquals(1.0, StylingMetadataTest.callbackJson(heard.replace("');", "','');")).getDouble("volume"), 0.001);

        fromPage(() -> creative.unsubscribeDeviceAttributesListener("d2"));
        assertTrue(answer(adPage, "d2").getBoolean("success"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adPage).getLastLoadedUrl().endsWith("','d2');"));
    }

    @Test
    public void sharingAnImageDownloadsItWithAProgressDialogThenHandsTheFileToTheMailApp() throws Exception {
        serveBanner();
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};
        server.route("/offer.png", request -> new LocalServer.Response(200, "image/png", picture));

        // no mail app takes a picture: the share is refused after the download
        fromPage(() -> creative.share("mail", "Look at this", "", server.url("/offer.png"), "s1"));
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Preparing content. Please wait...", shadowOf(progress).getMessage().toString());
        StartTestSupport.idleUntil(() -> shadowOf(adPage).getLastLoadedUrl().endsWith("','s1');"), 10000);
        assertEquals("Service unavailable.", answer(adPage, "s1").getString("error"));
        assertFalse(progress.isShowing());

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        fromPage(() -> creative.share("mail", "Look at this", "", server.url("/offer.png"), "s2"));
        StartTestSupport.idleUntil(() -> shadowOf(adPage).getLastLoadedUrl().endsWith("','s2');"), 10000);
        assertTrue(answer(adPage, "s2").getBoolean("success"));
        Intent send = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.mail", send.getPackage());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(picture, java.nio.file.Files.readAllBytes(new java.io.File(stream.getPath()).toPath()));
    }

    @Test
    public void sharingAnImageThatFailsToDownloadStillSharesThePageLink() throws Exception {
        serveBanner();
        fromPage(() -> creative.share("mail", "Look at this", "https://127.0.0.1/offer", server.url("/gone.png"), "s3"));
        StartTestSupport.idleUntil(() -> shadowOf(adPage).getLastLoadedUrl().endsWith("','s3');"), 10000);
        assertTrue(answer(adPage, "s3").getBoolean("success"));
        Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(mail.getExtras()), String.valueOf(mail.getExtras()).contains("https://127.0.0.1/offer"));
    }
}
