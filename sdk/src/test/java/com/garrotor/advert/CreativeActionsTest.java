package com.garrotor.advert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.permissions.RequestPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import localserver.LocalServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The creative actions that reach the device, called as a creative calls them on the object registered
 * as inova_android_mraid; the result is read from the Intent started or the javascript: URL sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativeActionsTest {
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
        adView.setOnLeaveAppListener(() -> events.add("left"));
        root.addView(adView);
        Ad ad = new Ad();
        ad.setUseRawResponse(true);
        ad.setRawResponse("<script src=\"mraid.js\"></script><div>creative</div>");
        adView.renderAd(ad);
        webView = adView.getWebView();
        ShadowWebView web = shadowOf(webView);
        for (int i = 0; i < 250 && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        mraid = (MraidJsBridge) web.getJavascriptInterface("inova_android_mraid");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        web.getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/mraid.js");
        web.getWebViewClient().onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handles(String action, Uri data, String type) {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(data.getScheme());
        if (data.getAuthority() != null) {
            filter.addDataAuthority(data.getAuthority(), null);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void createCalendarEventWithARecurrenceRuleStartsTheCalendarInsertWithThoseFields() {
        handles(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI, "vnd.android.cursor.item/event");
        assertTrue(mraid.supports("calendar"));

        mraid.createCalendarEvent("{\"description\":\"Launch party\",\"location\":\"Pier 3\",\"summary\":\"Bring a friend\","
                + "\"start\":\"2026-12-20T19:00+0100\",\"end\":\"2026-12-20T23:30:00+0100\",\"transparency\":\"opaque\","
                + "\"recurrence\":{\"frequency\":\"weekly\",\"interval\":2,\"daysInWeek\":[1,3]}}");
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Launch party", intent.getStringExtra("title"));
        assertEquals("Bring a friend", intent.getStringExtra("description"));
        assertEquals("Pier 3", intent.getStringExtra("eventLocation"));
        assertEquals(1797789600000L, intent.getLongExtra("beginTime", 0));
        assertEquals(1797805800000L, intent.getLongExtra("endTime", 0));
        assertEquals(0, intent.getIntExtra("availability", -1));
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;", intent.getStringExtra("rrule"));
        assertEquals("[left]", events.toString());
    }

    @Test
    public void malformedOrInvalidEventsAreReportedAsErrorEventsAndStartNothing() {
        handles(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI, "vnd.android.cursor.item/event");

        mraid.createCalendarEvent("{\"description\":\"no closing brace\"");
        assertTrue(lastScript(), lastScript().startsWith("javascript:mraid.notifyErrorEventListeners("));
        assertTrue(lastScript().endsWith(",'createCalendarEvent');"));

        mraid.createCalendarEvent("{\"description\":\"x\",\"start\":\"tomorrow\"}");
        assertEquals("javascript:mraid.notifyErrorEventListeners('Start time is invalid','createCalendarEvent');", lastScript());

        mraid.createCalendarEvent("{\"description\":\"x\",\"start\":\"2026-12-20T19:00+0100\",\"recurrence\":{\"frequency\":\"hourly\"}}");
        assertEquals("javascript:mraid.notifyErrorEventListeners('Frequency value is invalid','createCalendarEvent');", lastScript());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }

    @Test
    public void withoutACalendarAppTheEventIsRefused() {
        assertFalse(mraid.supports("calendar"));
        mraid.createCalendarEvent("{\"description\":\"x\",\"start\":\"2026-12-20T19:00+0100\"}");
        assertEquals("javascript:mraid.notifyErrorEventListeners('Calendar is not supported','createCalendarEvent');", lastScript());
    }

    @Test
    public void playVideoOpensTheVideoInAPlayer() {
        mraid.playVideo("https://127.0.0.1/clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/clip.mp4"), intent.getData());
        assertEquals("video/*", intent.getType());
        assertEquals("[left]", events.toString());

        mraid.playVideo(null);
        assertEquals("javascript:mraid.notifyErrorEventListeners('URI is undefined','playVideo');", lastScript());
    }

    @Test
    public void supportsAnswersFromWhatTheDeviceCanDo() {
        assertFalse(mraid.supports("sms"));
        assertFalse(mraid.supports("tel"));
        handles(Intent.ACTION_SENDTO, Uri.parse("sms:"), null);
        handles(Intent.ACTION_DIAL, Uri.parse("tel:"), null);

        assertTrue(mraid.supports("sms"));
        assertTrue(mraid.supports("tel"));
        assertTrue(mraid.supports("storePicture"));
        assertFalse(mraid.supports("teleport"));
        assertFalse(mraid.supports(null));
    }

    @Test
    public void smsAndTelLinksOpenTheMessagingAndDialerScreens() {
        adView.supportMultipleWindows = false; // as in an interstitial; a banner offers the link to other apps
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:+15550100"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("sms:+15550100"), sms.getData());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[left, left]", events.toString());
    }

    @Test
    public void storePictureAsksFirstThenPicksAFolderThenSavesTheDownloadThereScansItAndNotifies() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            server.route("/pic.png", request -> new LocalServer.Response(200, "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
            mraid.storePicture(server.url("/pic.png"));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Add picture to gallery?", shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals("javascript:mraid.notifyErrorEventListeners('User cancelled download','storePicture');", lastScript());

            mraid.storePicture(server.url("/pic.png"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent ask = shadowOf(activity).getNextStartedActivity();
            assertEquals(RequestPermissionActivity.class.getName(), ask.getComponent().getClassName());
            RequestPermissionActivity picker = Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup().get();
            Intent tree = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());

            PickedFolderProvider folder = PickedFolderProvider.install();
            PickedFolderProvider.MediaStoreScans mediaStore = PickedFolderProvider.MediaStoreScans.install();
            shadowOf(picker).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(PickedFolderProvider.TREE));
            assertTrue(picker.isFinishing());
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(1, posted.size());
            assertTrue(server.await("/pic.png", 1, 5000) != null);

            Notification done = posted.get(0);
            for (int i = 0; i < 250 && !"Download finished".contentEquals(shadowOf(done).getContentText()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                done = shadowOf(notifications).getAllNotifications().get(0);
            }
            assertEquals("Download finished", shadowOf(done).getContentText().toString());
            assertEquals(1, folder.files().length);
            assertEquals("pic.png", folder.files()[0].getName());
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, java.nio.file.Files.readAllBytes(folder.files()[0].toPath()));
            Intent view = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/*", view.getType());
            assertEquals("pictures/pic.png", android.provider.DocumentsContract.getDocumentId(view.getData()));
            // the saved picture is handed to the media scanner (the media store's scan call)
            for (int i = 0; i < 100 && mediaStore.scanned.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(1, mediaStore.scanned.size());
            assertTrue(mediaStore.scanned.get(0), mediaStore.scanned.get(0).endsWith("pictures%2Fpic.png"));
            assertTrue(done.contentIntent.isImmutable());

            // a picture the server no longer has: the same steps end in the failure notification
            mraid.storePicture(server.url("/gone.png"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RequestPermissionActivity again = Robolectric.buildActivity(RequestPermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PickedFolderProvider.TREE));
            StartTestSupport.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2
                    && "Downloading failed".contentEquals(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle()), 10000);
            assertEquals(server.url("/gone.png"), shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
            assertEquals(1, folder.files().length);
        }
    }

    @Test
    public void cancellingTheFolderPickerClosesItsScreenAndDownloadsNothing() {
        mraid.storePicture("https://127.0.0.1/pic.png");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RequestPermissionActivity picker = Robolectric.buildActivity(RequestPermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
