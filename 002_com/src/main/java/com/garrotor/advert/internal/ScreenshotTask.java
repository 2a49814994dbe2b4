/*
 * An AsyncTask that saves a snapshot of an activity's window together with a text description of
 * an ad. onPreExecute, on the UI thread, hides the given button and grabs the decor view's drawing
 * cache as the bitmap. doInBackground writes that bitmap as a JPEG and the ad info as a .txt file,
 * with matching timestamp names, into img and txt folders under a per-ad-size folder.
 * onPostExecute releases the cache, shows the button again and reports success to the listener.
 * The fields set in onPreExecute (screenshot, decorView) are required by the later steps.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = ScreenshotTask.class.getSimpleName();

	/**
	 * onCaptureStart fires on the UI thread before capture. onCaptureEnd receives true only when
	 * both the image and the text were saved.
	 */
	public interface Listener {
		void onCaptureStart();

		void onCaptureEnd(boolean success);
	}

	private static final String HISTORY_DIR = "history";
	private static final String TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss";
	/**
	 * trimOldFiles leaves at most 9 files before each write, so a folder holds at most 10
	 * afterwards.
	 */
	private static final byte MAX_FILES = 10;
	private static final byte JPEG_QUALITY = 80;

	/**
	 * getStorageDir and saveToFolder both branch on this flag, so they resolve the same root.
	 */
	private static boolean externalStorage = false;

	/**
	 * Returns only the root; saveToFolder appends the ad-size folder and then img or txt.
	 */
	public static String getStorageDir(Context context) {
		return externalStorage ? Environment.getExternalStorageDirectory()
				+ File.separator + "ExampleAds" : context.getDir(HISTORY_DIR,
				Context.MODE_PRIVATE).getAbsolutePath();
	}

	private WeakReference<Listener> listenerRef;
	/**
	 * Weak references keep the task from holding the activity and listener alive. If the activity
	 * is gone, captureScreen or saveToFolder throws, the exception is caught and logged, and the
	 * step reports failure.
	 */
	private WeakReference<Activity> activityRef;
	private View decorView;
	/**
	 * Records that this task hid the button, so finish re-shows only a button it hid itself.
	 */
	private boolean buttonHidden = false;
	private Button button;
	private AdSize adSize;
	private Bitmap screenshot;
	private FullscreenAdSize fullscreenAdSize;
	private boolean fullscreen;
	/**
	 * Overwritten by each successful write and read only by the debug messages.
	 */
	private String savedPath;
	/**
	 * Both file names are formatted from this one value, so each image and text pair share a name.
	 */
	private Date captureTime;
	private String adInfo;

	public ScreenshotTask(Activity activity, Listener listener, Button button,
			String adInfo, AdSize adSize, FullscreenAdSize fullscreenAdSize,
			boolean fullscreen) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.listenerRef = new WeakReference<Listener>(listener);
		this.button = button;
		this.adSize = adSize;
		this.fullscreenAdSize = fullscreenAdSize;
		this.fullscreen = fullscreen;
		this.adInfo = adInfo;
	}

	/**
	 * The button is made GONE before captureScreen builds the cache. Any exception is logged and
	 * swallowed, which leaves screenshot null, so the later saveScreenshot returns false.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().onCaptureStart();
			}
			if (button != null && button.getVisibility() == View.VISIBLE) {
				button.setVisibility(View.GONE);
				buttonHidden = true;
			}
			screenshot = captureScreen(activityRef.get());
		} catch (Exception e) {
			AdLog.error(TAG, e.getMessage(), e.getCause());
		}
	};

	/**
	 * Returns a non-null value only when saveToFolder succeeds; finish treats null as failure.
	 */
	protected String saveInBackground(Void... params) {
		try {
			this.captureTime = new Date();
			boolean saved = saveToFolder(externalStorage);
			return saved ? "" : null;
		} catch (Exception e) {
			AdLog.error(TAG, e.getMessage(), e.getCause());
			return null;
		}
	};

	/**
	 * The listener call sits in finally, so it still fires if the cleanup throws. Clearing
	 * listenerRef afterwards stops any repeat notification.
	 */
	protected void finish(String result) {
		super.onPostExecute(result);
		try {
			decorView.setDrawingCacheEnabled(false);
			decorView.destroyDrawingCache();
			if (this.button != null && buttonHidden) {
				this.button.setVisibility(View.VISIBLE);
			}
			if (this.screenshot != null) {
				this.screenshot.recycle();
			}

		} catch (Exception e) {
			AdLog.error(TAG, e.getMessage(), e.getCause());
		} finally {
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().onCaptureEnd(result != null);
				listenerRef = null;
			}
			System.gc();
			System.gc();
		}
		this.decorView = null;
	};

	@SuppressLint("NewApi")
	private Bitmap captureScreen(Activity context) {
		decorView = context.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap drawing = decorView.getDrawingCache();
		Rect rectangle = new Rect();
		decorView.getWindowVisibleDisplayFrame(rectangle);
		int top = rectangle.top;
		Display display = context.getWindowManager().getDefaultDisplay();
		int width;
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point s = new Point();
			display.getSize(s);
			width = s.x;
			height = s.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}

		return drawing;
	}

	/**
	 * The fullscreen flag decides which enum is consulted; the other one is ignored. For example,
	 * fullscreen=false with BANNER gives "banner". A null value in the consulted enum makes the
	 * switch throw.
	 */
	private String getFolderName(AdSize adSize,
			FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
		String folderName;
		if (fullscreen) {
			switch (fullscreenAdSize) {
			case PHONE:
				folderName = "fullscreen_phone";
				break;
			case TABLET:
				folderName = "fullscreen_tablet";
				break;
			default:
				folderName = "fullscreen_should_not_happen";
				break;
			}
		} else {
			switch (adSize) {
			case BANNER:
				folderName = "banner";
				break;
			case BANNER_FULL_WIDTH:
				folderName = "banner_full_width";
				break;
			case TABLET_BANNER:
				folderName = "tablet_banner";
				break;
			case TABLET_BANNER_FULL_WIDTH:
				folderName = "tablet_banner_full_width";
				break;
			case TABLET_RECTANGLE:
				folderName = "tablet_rect";
				break;
			default:
				folderName = "should_not_happen";
				break;
			}
		}

		return folderName;
	}

	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it.
	 */
	private boolean ensureDirectory(File folder) {
		boolean exists = folder.exists();
		if (!exists) {
			exists = folder.mkdirs();
		}
		return exists;
	}

	// Deletes the oldest files by name so that a new file keeps the count below MAX_FILES
	private void trimOldFiles(File folder) {
		List<File> files = Arrays.asList(folder.listFiles());
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// The names are yyyyMMdd_HHmmss timestamps, so sorting by name also sorts oldest first.
		// With 10 files the loop deletes 1+10-10=1, and with 12 files it deletes 3.
		if (files.size() >= MAX_FILES) {
			for (int i = 0; i < 1 + files.size() - MAX_FILES; ++i) {
				AdLog.debug(TAG, "Deleting: " + files.get(i).getName());
				files.get(i).delete();
			}
		}
	}

	/**
	 * Success is set once the write returns; errors during flush or close are ignored and do not
	 * change the result.
	 */
	private boolean writeBytes(byte[] bytes, String fullPath) {
		boolean created = false;
		File f1 = new File(fullPath);
		FileOutputStream fos = null;
		try {
			f1.createNewFile();
			fos = new FileOutputStream(f1);
			fos.write(bytes);
			this.savedPath = f1.getAbsolutePath();
			created = true;
		} catch (Exception e) {
			Log.e(TAG, "Failed creating file: " + f1.getAbsolutePath());
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e2) {
				}
			}
		}
		return created;
	}

	/**
	 * Both saves run before the && is evaluated, so the text file is written even when the image
	 * fails.
	 */
	private boolean saveToFolder(boolean externalStorage) {
		String folderName = getFolderName(adSize, fullscreenAdSize, fullscreen);
		File ext = externalStorage ? new File(
				Environment.getExternalStorageDirectory() + File.separator
						+ "ExampleAds") : new File(activityRef.get().getDir(
				HISTORY_DIR, Context.MODE_PRIVATE).getAbsolutePath());
		ext = new File(ext.getAbsolutePath(), folderName);
		if (!ensureDirectory(ext)) {
			Log.e(TAG, "failed creating folder: " + ext.getAbsolutePath());
			return false;
		} else {
			boolean contentSaved = saveScreenshot(ext);
			boolean infoSaved = saveAdInfo(ext);
			return contentSaved && infoSaved;
		}
	}

	/**
	 * A null screenshot returns false without creating any folder. Two captures within the same
	 * second get the same name, and the later one overwrites the earlier.
	 */
	private boolean saveScreenshot(File rootFolder) {
		if (screenshot != null) {
			File imgFolder = new File(rootFolder.getAbsolutePath(), "img");
			if (!ensureDirectory(imgFolder)) {
				Log.e(TAG, "Failed creating folder: " + imgFolder.getAbsolutePath());
				return false;
			}
			trimOldFiles(imgFolder);
			boolean saved;
			SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PATTERN,
					Locale.US);
			String fullPath = String.format("%s%s%s.jpg",
					imgFolder.getPath(), File.separator,
					sdf.format(this.captureTime));
			saved = saveBitmap(screenshot, fullPath);
			if (saved) {
				AdLog.debug(TAG, "Screenshot saved to: " + savedPath);
			} else {
				AdLog.error(TAG, "Failed saving screenshot");
			}
			return saved;
		} else {
			return false;
		}
	}

	/**
	 * The bitmap is recycled in finally whether or not compression succeeded, so the screenshot
	 * field afterwards refers to a recycled bitmap.
	 */
	private boolean saveBitmap(Bitmap bitmap, String fullPath) {
		boolean created = false;
		File f1 = new File(fullPath);
		FileOutputStream fos = null;
		try {
			f1.createNewFile();
			fos = new FileOutputStream(f1);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
			this.savedPath = f1.getAbsolutePath();
			created = true;
		} catch (Exception e) {
			Log.e(TAG, "Failed creating file: " + f1.getAbsolutePath());
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e2) {
				}
			}
			bitmap.recycle();
		}
		return created;
	}

	/**
	 * A null adInfo returns false, which makes the whole save report failure. getBytes encodes
	 * with the platform default charset.
	 */
	private boolean saveAdInfo(File rootFolder) {
		if (adInfo != null) {
			File tFolder = new File(rootFolder.getAbsolutePath(), "txt");

			if (!ensureDirectory(tFolder)) {
				Log.e(TAG, "Failed creating folder: " + tFolder.getAbsolutePath());
				return false;
			}
			trimOldFiles(tFolder);
			boolean saved;
			SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PATTERN,
					Locale.US);
			String fullPath = String.format("%s%s%s.txt",
					tFolder.getPath(), File.separator,
					sdf.format(this.captureTime));
			saved = writeBytes(adInfo.getBytes(), fullPath);
			if (saved) {
				AdLog.debug(TAG, "ad info to: " + savedPath);
			} else {
				AdLog.error(TAG, "Failed saving ad info");
			}
			return saved;
		} else {
			return false;
		}

	}

	/**
	 * Runs on the UI thread once doInBackground has returned.
	 */
	@Override
	protected void onPostExecute(String result) {
		finish(result);
	}

	/**
	 * Runs on a worker thread between onPreExecute and onPostExecute.
	 */
	@Override
	protected String doInBackground(Void... params) {
		return saveInBackground(params);
	}

}
