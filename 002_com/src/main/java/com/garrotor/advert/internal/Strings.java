/*
 * User-facing texts and identifiers held as constants.
 */
package com.garrotor.advert.internal;

public class Strings {
    /**
     * The same value that PreferencesStore uses as its default file name.
     */
    public final static String PREFS_NAME = "verveapi";
    public final static String YES = "Yes";
    public final static String NO = "No";
    public final static String ADD_TO_GALLERY_PROMPT = "Add picture to gallery?";
    public final static String DOWNLOAD_FAILED = "Downloading failed";
    public final static String DOWNLOAD_FINISHED = "Download finished";
    public final static String DOWNLOAD_STARTING = "Starting download";
    /**
     * Takes one %s argument with String.format: "42%" gives "Progress: 42%".
     */
    public final static String PROGRESS_FORMAT = "Progress: %s";
    public final static String DOWNLOADING = "Downloading...";
    public final static String CANCEL = "Cancel";
    public final static String PREPARING_CONTENT = "Preparing content. Please wait...";
    public final static String COMPLETE_ACTION_USING = "Complete action using";
    /**
     * Identifier string for a notification channel.
     */
    public final static String NOTIFICATION_CHANNEL_ID = "ad_notifications";
}
