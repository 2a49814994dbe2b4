/*
 * Drives one image download from start to finish and keeps the user informed through a single
 * status-bar notification. startDownload runs a DownloadImageTask that saves into the public
 * Downloads directory, and the task calls back into failed, successful or progressUpdate on the UI
 * thread. Every notification from one instance uses the same id, so the progress notification is
 * replaced in place and then overwritten by the success or failure notification. On success the
 * file is handed to the media scanner before the listener hears onCompleted. The listener is held
 * weakly, so if it has been collected the outcome is silently dropped.
 */
package com.garrotor.advert.internal.mraidtools;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.garrotor.advert.VerveGenericFileProvider;
import com.garrotor.advert.internal.action.DownloadProgress;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A class that handles image downloading logic, from start to finish. Using a
 * DownloadImageTask for initial download, it then tries to scan that file
 * for perusal by other apps. Then it notifies a listener.
 *
 */
public class DownloadImageHandler implements DownloadImageTask.DownloadImageTaskListener {

   /**
    * A simple interface defining the possible outcomes of an image download. For every instance
    * there's only one method that gets called.
    */
   public interface DownloadImageHandlerListener {
      /**
       * Called on failure to download.
       */
      void onFail(String url);

      /**
       * Called after everything about the image is done.
       */
      void onCompleted(String url);
   }

   /**
    * A counter giving each instance of the class its own notification id.
    */
   private static int instanceCounter = 0;

   /**
    * Notification id of this instance. Initialized in the constructor.
    */
   private int notificationId;

   /**
    * A weak reference should the listener get garbage collected at some point.
    */
   private WeakReference<DownloadImageHandlerListener> listenerRef;

   private Context context;
   private DownloadImageTask downloadTask;

   /**
    * For determining correct notification icons
    */
   private int progressIcon;
   private int failIcon;
   private int successIcon;

   private String url;

   /**
    * Captured once at construction and passed to setWhen, so every progress update shows the same
    * start time instead of jumping forward.
    */
   private long startTime;

   /**
    * The main constructor. Such information as what context to work in, what image url to get and
    * where to send the outcome of all the actions is necessary.
    *
    * @param listener - where to send state reports (weak connection)
    * @param url - the resource to download
    */
   public DownloadImageHandler(DownloadImageHandlerListener listener, Context context, String url) {
      super();

      this.listenerRef = new WeakReference<DownloadImageHandlerListener>(listener);
      this.context = context;
      this.url = url;

      this.startTime = System.currentTimeMillis();
      // Takes the current counter value and then advances it, so the first instance gets id 0 and
      // the next gets 1.
      this.notificationId = instanceCounter;
      instanceCounter++;

      initIcons();
   }

   /**
    * Each icon falls back to the app's launcher icon if loading its drawable throws
    * NotFoundException, so notifications always carry some small icon.
    */
   private void initIcons() {
      try {
         ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
         progressIcon = android.R.drawable.stat_sys_download;
      } catch (Resources.NotFoundException e) {
         progressIcon = context.getApplicationInfo().icon;
      }
      try {
         ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
         successIcon = android.R.drawable.stat_sys_download_done;
      } catch (Resources.NotFoundException e2) {
         successIcon = context.getApplicationInfo().icon;
      }
      try {
         ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
         failIcon = android.R.drawable.stat_notify_error;
      } catch (Resources.NotFoundException e3) {
         failIcon = context.getApplicationInfo().icon;
      }
   }

   /**
    * We are using the DownloadImageTask class for heavy lifting, including notifying callbacks so this
    * class can take care of still image related logic.
    */
   @SuppressLint("NewApi")
   public void startDownload() {
      // The task receives this handler as its listener, so all outcomes come back through failed,
      // successful and progressUpdate.
      downloadTask = new DownloadImageTask(url, getDownloadDirectory(), this);

      // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor lets
      // several downloads run in parallel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
         downloadTask.execute();
      }

      // Tell the user what has just happened
      showProgressNotification("Starting download", url, -1, 0);
   }

   /**
    * At most one of onCompleted and onFail is invoked, and neither runs if the weak reference has
    * been cleared.
    */
   private void notifyListener(boolean success) {
      DownloadImageHandlerListener listener = listenerRef.get();
      if (listener == null) return;
      if (success) {
         listener.onCompleted(url);
      } else {
         listener.onFail(url);
      }
   }

   /**
    * Takes everything after the last '/', so "/sdcard/Download/cat.png" gives "cat.png"; a string
    * with no '/' is returned whole because lastIndexOf gives -1 and the substring starts at 0.
    */
   private String fileName(String url) {
      return url.substring(url.lastIndexOf('/') + 1, url.length());
   }

   /**
    * The public Downloads directory on external storage.
    */
   private File getDownloadDirectory() {
      return new File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_DOWNLOADS);
   }

   /**
    * Asks the media scanner to index the file so other apps can find it.
    */
   private void scanMediaFile(String filePath) {
      // Each scan creates its own connection object, which disconnects itself once the scan
      // completes.
      FileMediaScan fileMediaScan = new FileMediaScan(context, filePath);
      fileMediaScan.connect();
   }

   @Override
   public void failed(String url) {
      showFailedNotification(url);
      notifyListener(false);
   }

   @Override
   public void successful(String imageFullPath) {
      // The scan only starts here and finishes asynchronously, so the listener may hear
      // onCompleted before other apps can see the file.
      scanMediaFile(imageFullPath);
      notifyListener(true);

      // Posted last, under the same notification id, so it replaces the ongoing progress
      // notification.
      showFinishedNotification(imageFullPath);
   }

   @Override
   public void progressUpdate(DownloadProgress update) {
      // Routes the task's throttled reports into the progress notification, with the file name as
      // title and the host as text.
      showProgressNotification(update.getFileName(), update.getHost(),
            update.getCurrent(), update.getTotalLength());
   }

   private void showFailedNotification(String url) {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
      mBuilder.setContentTitle("Downloading failed");
      mBuilder.setContentText(url);
      // A zero maximum, a zero value and determinate mode together remove the progress bar left
      // over from the earlier progress notification.
      mBuilder.setProgress(0, 0, false);
      mBuilder.setSmallIcon(failIcon);
      mBuilder.setOngoing(false);
      mBuilder.setAutoCancel(true);
      // The empty intent gives the notification a tap action that opens nothing in particular, and
      // auto-cancel removes it when tapped.
      mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(notificationId, mBuilder.build());
   }

   /**
    * Let the user know that the download process is finished by displaying a normally dismissable notification.
    * When the notification is clicked, the user should be able to see the image in any app that can display
    * images.
    */
   private void showFinishedNotification(String path) {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
      mBuilder.setContentText("Download finished");
      mBuilder.setContentTitle(fileName(path));
      mBuilder.setSmallIcon(successIcon);
      mBuilder.setOngoing(false);

      // add a click handler
      Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
      // The file is exposed through a FileProvider URI under the authority package name +
      // ".verveadsdkfileprovider", and the read-grant flag below lets the viewing app open it.
      viewIntent.setDataAndType(VerveGenericFileProvider.getUriForFile(context, context.getPackageName() + ".verveadsdkfileprovider", new File(path)), "image/*");
      // NEW_TASK is needed because the activity is started from a notification rather than from an
      // activity.
      viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, viewIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(notificationId, mBuilder.build());
   }

   /**
    * Meant as a non-disappearing progress bar available in the statusbar during the duration of the download.
    * Supports indeterminate (size or progress unknown) and determinate (actual progress) modes.
    *
    * @param fileName
    * @param host
    * @param downloaded - bytes downloaded so far, -1 if unknown
    * @param totalLength - total size, -1 if unknown
    */
   private void showProgressNotification(String fileName, String host, double downloaded, double totalLength) {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
      mBuilder.setContentTitle(fileName);
      mBuilder.setSmallIcon(progressIcon);
      // Ongoing keeps the user from swiping the notification away while the download runs; a later
      // success or failure notification with the same id clears it.
      mBuilder.setOngoing(true);
      mBuilder.setWhen(startTime);
      mBuilder.setAutoCancel(true);

      String percentDone = "";
      // The percentage is computed only for a known length; for example, totalLength 2000 gives
      // one_per 20, and downloaded 500 gives "25%". A length of 0 gives one_per 0, so percentDone
      // stays empty and no division happens.
      if (totalLength > -1) {
         double one_per = totalLength / 100.0;
         if (one_per > 0)
            percentDone = (int) (downloaded / one_per) + "%";
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         // An unknown length or an unknown count shows an indeterminate bar, which is what the
         // "Starting download" call with -1 and 0 produces.
         if (totalLength == -1 || downloaded == -1) {
            mBuilder.setProgress(1, 0, true);
         } else {
            // The current value is clamped to the maximum, so a server that sends more bytes than
            // its Content-Length still shows a full bar and no overflow.
            mBuilder.setProgress((int) totalLength, Math.min((int) downloaded, (int) totalLength), downloaded == -1);
         }

         mBuilder.setContentText(host);
         mBuilder.setContentInfo(percentDone);
      } else {
         // Before Ice Cream Sandwich no bar is set, so the progress appears only as text, for
         // example "Progress: 25%".
         if (totalLength == -1 || downloaded == -1)
            mBuilder.setContentText("Downloading...");
         else
            mBuilder.setContentText(String.format("Progress: %s", percentDone));
      }

      // empty intent for default implementation
      mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(notificationId, mBuilder.build());
   }

}
