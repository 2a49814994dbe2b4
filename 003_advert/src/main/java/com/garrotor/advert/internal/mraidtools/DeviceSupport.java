/*
 * Answers feature queries by name, reporting whether the device can send SMS, dial, add calendar
 * events, store pictures or play inline video. isSupported maps a feature string onto one of the
 * specific checks, and each check is recomputed on every call. The intent-based checks ask Utils
 * whether some activity can handle a probe intent, and picture storage depends on a permission and
 * on external storage state. Inline video is the only answer that depends on stored state, a flag
 * set at construction or through setHardwareAccelerated.
 */
package com.garrotor.advert.internal.mraidtools;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.Utils;

/**
 * Logic for deciding what features are supported on a particular
 * device.
 *
 */
public class DeviceSupport {
   private Context context;

   /**
    * Hardware acceleration state, kept track of manually; decides
    * whether inline video is supported.
    */
   private boolean hardwareAccelerated;

   public DeviceSupport(Context context, boolean useHardwareAcceleration) {
      this.context = context;
      this.hardwareAccelerated = useHardwareAcceleration;
   }

   /**
    * Matches the exact, case-sensitive feature names; any other string yields false, and a null
    * feature throws NullPointerException at the first equals call.
    */
   public boolean isSupported(String feature) {
      if (feature.equals("sms")) {
         return isSmsSupported();
      } else if (feature.equals("tel")) {
         return isTelSupported();
      } else if (feature.equals("calendar")) {
         return isCalendarSupported();
      } else if (feature.equals("storePicture")) {
         return isStorePictureSupported();
      } else if (feature.equals("inlineVideo")) {
         return isInlineVideoSupported();
      } else {
         return false;
      }
   }

   /**
    * Updates the flag that isInlineVideoSupported returns, so later queries reflect the new
    * acceleration state.
    */
   public void setHardwareAccelerated(boolean hardwareAccelerated) {
      this.hardwareAccelerated = hardwareAccelerated;
   }

   public boolean isSmsSupported() {
      // The empty "sms:" URI only probes whether some app handles SENDTO for SMS; no message is
      // composed.
      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
      return Utils.isIntentAvailable(context, smsIntent);
   }

   public boolean isTelSupported() {
      Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
      return Utils.isIntentAvailable(context, telIntent);
   }

   public boolean isStorePictureSupported() {
      // Both conditions are needed: a granted WRITE_EXTERNAL_STORAGE permission is useless if the
      // storage is not mounted, and the reverse also holds.
      int result = context.checkCallingOrSelfPermission(permission.WRITE_EXTERNAL_STORAGE);
      String state = Environment.getExternalStorageState();
      return result == PackageManager.PERMISSION_GRANTED &&
            state.equals(Environment.MEDIA_MOUNTED);
   }

   @SuppressLint("NewApi")
   public boolean isCalendarSupported() {
      // CalendarContract exists only from API level 14, which is why NewApi lint is suppressed;
      // older devices report no calendar support without touching that class.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
         return false;

      Intent calIntent = new Intent(Intent.ACTION_INSERT);
      // The event MIME type together with the Events content URI forms the insert-event intent;
      // support means some activity resolves it.
      calIntent.setType("vnd.android.cursor.item/event");
      calIntent.setData(CalendarContract.Events.CONTENT_URI);
      return Utils.isIntentAvailable(context, calIntent);
   }

   public boolean isInlineVideoSupported() {
      // Reports only the stored acceleration flag, and no device capability is probed.
      return hardwareAccelerated;
   }

}
