/*
 * Downloads a file into the public Downloads directory and mirrors its state in a system
 * notification. startDownload launches a DownloadTask with this object as its listener. The task's
 * progress, finish and failure callbacks each rebuild a notification under one id, so each new one
 * replaces the last. On finish the file is handed to the media scanner, and tapping the
 * notification opens it as an image. The caller's weakly held listener hears of success or
 * failure.
 */
package com.garrotor.advert.internal.actions;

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

import com.garrotor.advert.VerveGenericFileProvider;
import com.garrotor.advert.internal.action.DownloadProgress;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadNotifier implements DownloadTask.DownloadListener {

  /**
   * Shared by all instances, so each notifier takes the next id and keeps its own notification
   * instead of overwriting another download's.
   */
  private static int instanceCount = 0;

  private Context context;
  private String url;
  private int progressIcon;
  private int completeIcon;
  private int errorIcon;
  private long startTime;

  private int notificationId;
  /**
   * Held weakly so a running download does not keep the caller alive; if it has been collected,
   * results are dropped silently.
   */
  private WeakReference<DownloadListener> listener;
  private DownloadTask task;

  public DownloadNotifier(DownloadListener listener, Context context, String url) {
    this.listener = new WeakReference<DownloadListener>(listener);
    this.context = context;
    this.url = url;
    startTime = System.currentTimeMillis();

    notificationId = instanceCount;
    instanceCount++;

    resolveIcons();
  }

  /**
   * Each lookup falls back to the app's own icon when the system drawable cannot be found.
   */
  private void resolveIcons() {
    try {
      context.getResources().getDrawable(android.R.drawable.stat_sys_download);
      progressIcon = android.R.drawable.stat_sys_download;
    } catch (Resources.NotFoundException e) {
      progressIcon = context.getApplicationInfo().icon;
    }

    try {
      context.getResources().getDrawable(android.R.drawable.stat_sys_download_done);
      completeIcon = android.R.drawable.stat_sys_download_done;
    } catch (Resources.NotFoundException e) {
      completeIcon = context.getApplicationInfo().icon;
    }

    try {
      context.getResources().getDrawable(android.R.drawable.stat_sys_download_done);
      errorIcon = 17301642;
    } catch (Resources.NotFoundException e) {
      errorIcon = context.getApplicationInfo().icon;
    }

  }

  @SuppressLint("NewApi")
  public void startDownload() {
    // From API 11 plain execute runs tasks one after another, so the thread pool lets several
    // downloads proceed at once.
    task = new DownloadTask(url, downloadDirectory(), this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      task.execute();
    }

    // A current of -1 with a total of 0 takes the indeterminate branch in showProgress and shows
    // no percentage.
    showProgress("Starting download", url, -1, 0);
  }

  private void notifyListener(boolean success) {
    DownloadListener l = listener.get();
    if (l == null) {
      return;
    }

    if (success) {
      l.onFinished(url);
    } else {
      l.onFailed(url);
    }
  }

  private String fileName(String path) {
    // A path with no slash gives lastIndexOf -1, so the whole string is returned.
    return path.substring(path.lastIndexOf('/')+1, path.length());
  }

  private File downloadDirectory() {
    return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
  }

  private void scanMedia(String path) {
    new MediaScanClient(context, path).connect();
  }

  @Override
  public void onFailed(String message) {
    // DownloadTask passes its URL as the message, so the failure notification shows the address
    // that failed.
    showFailure(message);
    notifyListener(false);
  }

  @Override
  public void onFinished(String path) {
    // The scan runs through its own asynchronous connection and does not hold up the listener or
    // the notification.
    scanMedia(path);
    notifyListener(true);
    showFinished(path);
  }

  @Override
  public void onProgress(DownloadProgress progress) {
    showProgress(progress.getHost(), progress.getFileName(), progress.getCurrent(), progress.getTotal());
  }

  private void showFailure(String message) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle("Downloading failed");
    builder.setContentText(message);
    builder.setProgress(0, 0, false);
    builder.setSmallIcon(errorIcon);
    builder.setOngoing(false);
    builder.setAutoCancel(true);

    Intent i = new Intent();
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setContentIntent(pendingIntent);

    NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    m.notify(notificationId, builder.build());
  }

  private void showFinished(String path) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentText("Download finished");
    builder.setContentTitle(fileName(path));
    builder.setSmallIcon(completeIcon);
    builder.setOngoing(false);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(VerveGenericFileProvider.getUriForFile(context, context.getPackageName() + ".verveadsdkfileprovider", new File(path)), "image/*");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setContentIntent(pendingIntent);

    NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    m.notify(notificationId, builder.build());
  }

  private void showProgress(String host, String fileName, double current, double total) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(host);
    builder.setSmallIcon(progressIcon);
    builder.setOngoing(true);
    builder.setWhen(startTime);
    builder.setAutoCancel(true);

    String percentStr = "";
    // perc is one percent of total. For example, total 2000 and current 500 give perc 20 and val
    // 25, shown as 25%. A total of -1 or 0 leaves perc at 0 and the text empty.
    double perc = total > -1 ? total/100 : 0;
    if (perc > 0) {
      int val = (int)(current/perc);
      percentStr = val + "%";
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // With both size and position known, a determinate bar is shown with current clamped to
      // total; otherwise the bar is indeterminate. The int casts truncate sizes above 2^31-1.
      if (total != -1 && current != -1) {
        builder.setProgress((int)total, (int)Math.min(current, total), current == -1);
      } else {
        builder.setProgress(1, 0, true);
      }

      builder.setContentText(fileName);
      builder.setContentInfo(percentStr);
    } else {
      // Before API 14 no bar is set, and progress appears only as text.
      if (total != -1 && current != -1) {
        builder.setContentText(String.format("Progress: %s", percentStr));
      } else {
        builder.setContentText("Downloading...");
      }
    }

    Intent i = new Intent();
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setContentIntent(pendingIntent);

    NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    m.notify(notificationId, builder.build());
  }

  public interface DownloadListener {

    void onFailed(String message);

    void onFinished(String url);
  }
}
