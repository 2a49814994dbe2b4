/*
 * Holds fixed text constants: a shared preferences name, the labels, prompt and progress messages
 * of the MRAID store-picture dialog, the share dialog texts and chooser title, and a notification
 * preference key.
 */
package com.garrotor.advert.internal;

/**
 * <p>
 * This class has all strings that we hardcode
 * </p>
 * 
 * 
 */
public class Strings {
	public static final String SHARED_PREFERENCES_NAME = "verveapi";

	public static final String MRAID_STORE_PICTURE_DIALOG_POSITIVE_BUTTON = "Yes";

	public static final String MRAID_STORE_PICTURE_DIALOG_NEGATIVE_BUTTON = "No";

	public static final String MRAID_STORE_PICTURE_DIALOG_TEXT = "Add picture to gallery?";

	public static final String MRAID_STORE_PICTURE_DOWNLOAD_FAILED = "Downloading failed";

	public static final String MRAID_STORE_PICTURE_DOWNLOAD_FINISHED = "Download finished";

	public static final String MRAID_STORE_PICTURE_PREPARING_DOWNLOAD = "Starting download";

	/**
	 * Contains one %s placeholder, so it must go through a format call with one argument; for
	 * example, String.format with "40%" gives "Progress: 40%".
	 */
	public static final String MRAID_STORE_PICTURE_DOWNLOAD_PROGRESS = "Progress: %s";

	public static final String MRAID_STORE_PICTURE_DOWNLOADING = "Downloading...";

	public static final String VRVSDK_SHARE_DIALOG_CANCEL_BUTTON = "Cancel";

	public static final String VRVSDK_SHARE_DIALOG_TEXT = "Preparing content. Please wait...";

	public static final String VRVSDK_SHARE_CHOOSER_TITLE = "Complete action using";

	public static final String VRVSDK_NOTIFICATION_PREF_KEY = "ad_notifications";
}
