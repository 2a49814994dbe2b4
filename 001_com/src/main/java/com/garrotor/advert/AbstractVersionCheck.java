package com.garrotor.advert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.garrotor.advert.internal.AdUtils;

/**
 * One link in a chain of library version checks. Each check verifies its own library and then
 * hands off to the next; the first mismatch throws and stops the chain.
 */
abstract class AbstractVersionCheck {

    private AbstractVersionCheck chained;

    /**
     * Set the next availability check in the chain.
     *
     * @param chained - next check.
     */
    void setChained(AbstractVersionCheck chained) {
        // Replaces any previous link. The chain must not loop back on itself, or verifyVersion
        // recurses without end.
        this.chained = chained;
    }

    /**
     * Get the name of the library under version control.
     *
     * @return name of the library.
     */
    abstract String getLibraryName();

    /**
     * Get the library version expected by the sdk.
     * This should be in {major.minor.patch} format.
     *
     * @return the expected version.
     */
    abstract String getExpectedVersion();

    /**
     * Get the version of the library present in the Application classpath.
     * This should be in {major.minor.patch} format.
     *
     * @return the actual library version.
     */
    abstract String getActualVersion();

    /**
     * Verify versions of the library.
     * If version mismatch is detected, the fail-fast principle is applied. So, throw an Exception ASAP.
     *
     * @param context - the context.
     * @throws Exception if version of the library version differs from expected one.
     */
    void verifyVersion(final Context context) throws Exception {
        if (!getExpectedVersion().equals(getActualVersion())) {

            final String message = context.getString(R.string.other_unexpected_library_version, getLibraryName(), getExpectedVersion());

            if (AdUtils.areNotificationsEnabled(context)) {
                // Posted to the main looper because the throw below happens at once. The
                // notification is shown later on the main thread, whichever thread called this.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showVersionNotification(context, message);
                    }
                });
            }

            throw new IllegalArgumentException(message);
        }

        // Reached only when this library matched.
        if (chained != null) {
            chained.verifyVersion(context);
        }
    }

    private void showVersionNotification(Context context, String bigText) {
        final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            // The channel is ensured before building, because the builder below posts to that
            // channel id.
            AdUtils.ensureNotificationChannel(context, mNotifyMgr);

            // Creating notification builder
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id")
                    .setContentTitle(context.getString(R.string.other_verve_ad_sdk_integration))
                    .setContentText(bigText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

            notificationBuilder.setSmallIcon(R.drawable.verve_ad_sdk_icon);

            String urlString = "https://sdk-docs.example/wiki/Getting-Started";

            // If the person clicks the notification, they will be taken to the getting-started page
            PendingIntent operation = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(operation);

            Notification notif = notificationBuilder.build();
            AdUtils.applyNotificationDefaults(context, notif);

            // Adds it to display
            mNotifyMgr.notify(866998, notif);
        }
    }
}
