/*
 * Answers feature-support queries for one Context. dispatch maps the names sms, tel, calendar,
 * storePicture and inlineVideo to a check, and any other name returns false. The sms, tel and
 * calendar checks ask AdUtils whether some activity can handle a sample intent. storePicture
 * depends on the platform version, external storage state and the write permission. inlineVideo
 * reflects a flag that can be changed after construction.
 */
package com.garrotor.advert.internal.action;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionUtils;

public class SupportedFeatures {

    private final Context context;
    private boolean inlineVideoEnabled;

    public SupportedFeatures(Context context, boolean inlineVideo) {
        this.context = context;
        this.inlineVideoEnabled = inlineVideo;
    }

    /**
     * Matching is exact and case-sensitive, so "SMS" returns false. A null feature throws in the
     * switch.
     */
    public boolean dispatch(@NonNull String feature) {
        boolean result = false;

        switch (feature) {
            case "sms":
                result = canSendSms();
                break;
            case "tel":
                result = canDial();
                break;
            case "calendar":
                result = canInsertCalendar();
                break;
            case "storePicture":
                result = canStorePicture();
                break;
            case "inlineVideo":
                result = isInlineVideoEnabled();
                break;
        }

        return result;
    }

    /**
     * Changes the answer later dispatch calls give for "inlineVideo".
     */
    public void setInlineVideoEnabled(boolean isEnabled) {
        this.inlineVideoEnabled = isEnabled;
    }

    private boolean canSendSms() {
        // The URI carries no number; it only probes whether any app handles SMS.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        return AdUtils.isIntentResolvable(context, intent);
    }

    private boolean canDial() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return AdUtils.isIntentResolvable(context, intent);
    }

    private boolean canStorePicture() {
        // When this returns true, no storage or permission check is made.
        if (AdUtils.isAndroidNOrAbove()) {
            return true;
        }

        // External storage must be mounted for both remaining branches to return true.
        boolean canWriteExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // On M and above only the manifest declaration is checked, not whether the permission has
        // been granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // use runtime permission
            return PermissionUtils.isPermissionDeclared(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && canWriteExternalStorage;
        } else {
            // use install-time permission
            return AdUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && canWriteExternalStorage;
        }
    }

    @SuppressLint("NewApi")
    public boolean canInsertCalendar() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The insert intent targets the calendar events URI with the single-event MIME type.
        intent.setDataAndType(CalendarContract.Events.CONTENT_URI, "vnd.android.cursor.item/event");

        return AdUtils.isIntentResolvable(context, intent);
    }

    private boolean isInlineVideoEnabled() {
        return inlineVideoEnabled;
    }
}
