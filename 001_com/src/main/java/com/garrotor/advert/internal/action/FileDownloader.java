/*
 * Runs one image download through ImageDownloadTask and mirrors its progress in a system
 * notification, acting as the task's DownloadListener. start picks the destination, launches the
 * task on the thread pool and posts an indeterminate progress notification. Progress, success and
 * failure callbacks then replace that notification under the same id, and success also hands the
 * file to MediaScanClient. The result goes to a weakly held DownloadCallback, so nothing is
 * reported once that callback has been garbage-collected.
 */
package com.garrotor.advert.internal.action;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveGenericFileProvider;
import com.garrotor.advert.internal.AdUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileDownloader implements ImageDownloadTask.DownloadListener {

    /**
     * Counts up from 0 for the process. Each instance takes the next value, so separate downloads
     * keep separate notifications.
     */
    private static int nextId = 0;
    private final int notificationId;

    public interface DownloadCallback {
        void onFinished(String url);
        void onFailed(String url);
    }

    private final Context context;
    private final long startTime;
    private final String url;
    private final String path;
    /**
     * Held weakly so a pending download does not keep the caller alive.
     */
    private final WeakReference<DownloadCallback> listener;
    private int progressIcon;
    private int doneIcon;
    private int failIcon;

    public FileDownloader(DownloadCallback listener, Context context, String url, @Nullable String path) {
        this.listener = new WeakReference<>(listener);
        this.context = context;
        this.url = url;
        this.path = path;
        this.startTime = System.currentTimeMillis();

        // We get a unique id this way
        notificationId = nextId;
        nextId++;

        loadIcons();
    }

    /**
     * Each icon is probed by loading its drawable; a Resources.NotFoundException falls back to the
     * SDK's own icon.
     */
    private void loadIcons() {
        // Progress Icon
        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
            progressIcon = android.R.drawable.stat_sys_download;
        } catch (Resources.NotFoundException e) {
            progressIcon = R.drawable.verve_ad_sdk_icon;
        }

        // Done Icon
        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            doneIcon = android.R.drawable.stat_sys_download_done;
        } catch (Resources.NotFoundException e) {
            doneIcon = R.drawable.verve_ad_sdk_icon;
        }

        // Fail Icon
        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            failIcon = 17301642;
        } catch (Resources.NotFoundException e) {
            failIcon = R.drawable.verve_ad_sdk_icon;
        }
    }

    @SuppressLint("NewApi")
    public void start() {
        ImageDownloadTask dl;

        // A non-null path takes the context-based task; otherwise the file goes into the app's
        // external Downloads directory.
        if (path != null) {
            dl = new ImageDownloadTask(context, url, path, this);
        } else {
            File defaultDirectory = defaultDirectory();
            dl = new ImageDownloadTask(url, defaultDirectory, this);
        }


        try {
            // If launching throws, failure is reported at once. Otherwise the first notification
            // passes current -1 and total 0: showProgress leaves the percentage empty and shows an
            // indeterminate bar.
            dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showProgress("Starting download", url, -1, 0);

        } catch (Throwable ignored) {
            showFailure(url);
            notifyResult(false);
        }
    }

    private void notifyResult(boolean success) {
        // If the callback has been collected, the result is dropped.
        DownloadCallback listener2 = listener.get();
        if (listener2 == null) return;

        if (success) {
            listener2.onFinished(url);
        } else {
            listener2.onFailed(url);
        }
    }

    private String fileNameOf(String filePath) {
        // With no '/', lastIndexOf returns -1 and the whole string is returned.
        int idx = filePath.lastIndexOf('/');
        return filePath.substring(idx + 1);
    }

    private File defaultDirectory() {
        File[] dataDirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        // Takes the first of the returned directories, which is the primary external storage.
        return dataDirs[0];
    }

    private void scanMedia(String filePath) {
        MediaScanClient client = new MediaScanClient(context, filePath);
        client.connect();
    }

    @Override
    public void onFailure(String filePath) {
        showFailure(filePath);
        notifyResult(false);
    }

    /**
     * Order: scan the file, report success, then replace the progress notification with the
     * finished one.
     */
    @Override
    public void onSuccess(String filePath) {
        scanMedia(filePath);
        notifyResult(true);
        showFinished(filePath);
    }

    @Override
    public void onProgress(DownloadProgress progress) {
        showProgress(progress.getTitle(), progress.getMessage(), progress.getCurrent(), progress.getTotal());
    }

    private void showFailure(String filePath) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyManager != null) {

            AdUtils.ensureNotificationChannel(context, mNotifyManager);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id");

            builder.setContentTitle("Downloading failed");
            builder.setContentText(filePath);
            // Zero values remove the progress bar left by the earlier progress notification.
            builder.setProgress(0, 0, false);
            builder.setSmallIcon(failIcon);
            builder.setOngoing(false);
            builder.setAutoCancel(true);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            mNotifyManager.notify(notificationId, builder.build());
        }
    }

    private void showFinished(String filePath) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyManager != null) {

            AdUtils.ensureNotificationChannel(context, mNotifyManager);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id");
            // The title shows only the file name taken from the last path segment, while the text
            // is fixed.
            builder.setContentText("Download finished");
            builder.setContentTitle(fileNameOf(filePath));
            builder.setSmallIcon(doneIcon);
            builder.setOngoing(false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            // A picked folder gives the saved document's content URI; a plain file is handed out
            // through the provider.
            if (path != null) {
                uri = Uri.parse(filePath);
            } else {
                uri = VerveGenericFileProvider.getUriForFile(context, context.getPackageName() + ".verveadsdkfileprovider", new File(filePath));
            }

            intent.setDataAndType(uri, "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the app that handles ACTION_VIEW read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // Reuses notificationId, so this replaces the progress notification instead of adding
            // a second one.
            mNotifyManager.notify(notificationId, builder.build());
        }
    }

    private void showProgress(String title, String filePath, double current, double total) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyManager != null) {

            AdUtils.ensureNotificationChannel(context, mNotifyManager);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id");

            builder.setContentTitle(title);
            builder.setSmallIcon(progressIcon);
            // Ongoing while the download runs, so the user cannot swipe it away.
            builder.setOngoing(true);
            builder.setWhen(startTime);
            builder.setAutoCancel(true);

            int percent18n;

            // For example, total 2000 and current 500 give onePercent 20 and "25%". A total of 0
            // gives onePercent 0 and an empty string.
            if (total > -1) {
                double onePercent = total / 100.0;

                // Only show a percentage when the total is known
                if (onePercent > 0) {
                    percent18n = (int) (current / onePercent);
                    String percentStr = String.valueOf(percent18n);
                    builder.setContentInfo(percentStr + "%");
                } else {
                    builder.setContentInfo("");
                }
            } else {
                builder.setContentInfo("");
            }

            // Check if we have a total or current amount downloaded, if not report infinite progress
            if (total == -1 || current == -1) {
                builder.setProgress(1, 0, true);
            } else {
                // current is capped at total; for example, current 2100 with total 2000 shows a
                // full 2000/2000 bar. Both values are cast to int.
                builder.setProgress((int) total, Math.min((int) current, (int) total), false);
            }

            builder.setContentText(filePath);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mNotifyManager.notify(notificationId, builder.build());
        }
    }
}
