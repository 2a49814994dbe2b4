/*
 * Reports whether an ad-requested action (SMS, dialling, adding a calendar event, saving a
 * picture, inline video) can run on this device. canHandle maps each action name to one check.
 * Three checks build an implicit intent and ask AdUtils whether it resolves. Picture storage
 * checks permission and storage state, and inline video is only a flag.
 */
package com.garrotor.advert.internal.actions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.AdUtils;

public class ActionHandler {

  private boolean inlineVideoEnabled;
  private Context context;

  public ActionHandler(Context context, boolean inlineVideoEnabled) {
    this.context = context;
    this.inlineVideoEnabled = inlineVideoEnabled;
  }

  /**
   * Names are matched exactly and case-sensitively. Any unrecognised name yields false, and a null
   * name throws because equals is called on it.
   */
  public boolean canHandle(String action) {
    if (action.equals("sms")) {
      return canSendSms();
    } else if (action.equals("tel")) {
      return canDial();
    } else if (action.equals("calendar")) {
      return canInsertCalendar();
    } else if (action.equals("storePicture")) {
      return canStorePicture();
    } else if (action.equals("inlineVideo")) {
      return isInlineVideoEnabled();
    }
    return false;
  }

  public void setInlineVideoEnabled(boolean inlineVideoEnabled) {
    this.inlineVideoEnabled = inlineVideoEnabled;
  }

  public boolean canSendSms() {
    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
    return AdUtils.isIntentResolvable(context, smsIntent);
  }

  public boolean canDial() {
    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
    return AdUtils.isIntentResolvable(context, dialIntent);
  }

  public boolean canStorePicture() {
    // Both the write permission and a fully mounted external storage are required. Storage mounted
    // read-only reports a different state and so fails.
    return (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
           Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  @SuppressLint("NewApi")
  public boolean canInsertCalendar() {
    // CalendarContract exists only from API 14, so older devices return false before touching it,
    // which is why the NewApi lint warning is suppressed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return false;
    }

    Intent calendar = new Intent(Intent.ACTION_INSERT);
    calendar.setType("vnd.android.cursor.item/event");
    calendar.setData(CalendarContract.Events.CONTENT_URI);

    return AdUtils.isIntentResolvable(context, calendar);
  }

  public boolean isInlineVideoEnabled() {
    return inlineVideoEnabled;
  }
}
