package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library version checks the start runs: a library in another version than the SDK expects
 * stops the start with an error and tells the developer in a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void aLibraryInAnotherVersionStopsTheStartAndNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        AbstractVersionCheck check = new IasVersionCheck() {
            @Override
            String getActualVersion() {
                return "3.6.3";
            }
        };
        try {
            check.verifyVersion(app);
            fail("a mismatching version passed");
        } catch (Exception e) {
            assertEquals(app.getString(R.string.other_unexpected_library_version, "IAS", "3.6.4"), e.getMessage());
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(866998);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.other_verve_ad_sdk_integration), shadowOf(notification).getContentTitle().toString());
    }
}
