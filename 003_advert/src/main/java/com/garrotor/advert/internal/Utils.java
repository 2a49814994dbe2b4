package com.garrotor.advert.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garrotor.advert.AdError;
import com.garrotor.advert.LocalNotificationReceiver;
import com.garrotor.advert.Size;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * This utilities class provides a small set of handy methods related to the
 * Android Java runtime.
 */
public class Utils {
	/**
	 * Finds the visible area on the screen.
	 * 
	 * @param ctx If this is an Activity, its window's visible display frame is used; otherwise the screen size.
	 * 
	 * @return A Rect containing the visible area.
	 */
	public static Rect getVisibleArea(Context ctx) {
		Rect result = null;
		
		if (ctx instanceof Activity) {
			Activity activity = (Activity) ctx;
			result = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(result);
		}
		
		// Falls back to the full screen when ctx is not an Activity or the window frame has zero
		// width or height.
		if (result == null || result.right - result.left == 0 || result.bottom - result.top == 0) {
			Point screenSize = getScreenSize(ctx);
			result = new Rect(0, 0, screenSize.x, screenSize.y);
		}

		return result;
	}
	
	/**
	 * Gets screen size.
	 * 
	 * @param ctx The Context from which to retrieve the WindowManager. 
	 * 
	 * @return The screen size.
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = new Point();
		
		// Display.getSize exists only from HONEYCOMB_MR2; older releases need the deprecated
		// getWidth/getHeight pair.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenSize.set(display.getWidth(), display.getHeight());
		} else {
			display.getSize(screenSize);
		}
		
		return screenSize;
	}
	
	/**
	 * Gets the calculated height of the status bar, if any.
	 * 
	 * @param ctx Any context, such as an Activity or the Android Application context. 
	 * 
	 * @return The status bar height, or 0 if it cannot be calculated at the moment.
	 */
	public static int getStatusBarHeight(Context ctx) {
		int statusBarHeight = 0;
		// getIdentifier returns 0 when the platform defines no such dimension, which leaves the
		// height at 0.
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0) {
			statusBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
		}
		
		return statusBarHeight;
	}
	
	/**
	 * Get a pixel value from a device-independent-pixels value. 
	 * 
	 * @param context The Context from which to pull info about the current screen's density. It may be the Application context. 
	 * @param dip A device-independent unit of measure.
	 * 
	 * @return The pixel equivalent of the value in dips, for this device.
	 */
	public static int pixFromDip(Context context, float dip) {
		// The result is truncated toward zero: at density 1.5, 7 dip is 10.5 px and becomes 10.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Get a device-independent-pixels from pixel value. 
	 * 
	 * @param context The Context from which to pull info about the current screen's density. It may be the Application context. 
	 * @param pix A pixel value as measured on the current device.
	 * 
	 * @return A device-independent-pixels value for use in cross-device dimensions.
	 */
	public static int dipFromPix(Context context, int pix) {
		float density = context.getResources().getDisplayMetrics().density;
		// The result is truncated: 25 px at density 1.5 is 16.67 and becomes 16.
		return (int) (pix / density);
	}
	
	/**
	 * Checks if an area of the screen is entirely visible.
	 * 
	 * @param screenAreaWidth Full screen area width
	 * @param screenAreaHeight Full screen area of height
	 * @param screenAreaX Full screen area x position
	 * @param screenAreaY Full screen area y position
	 * @param x x Top left coordinate of the target subarea.
	 * @param y y Top left coordinate of the target subarea.
	 * @param width Width of the target subarea.
	 * @param height Height of the target subarea.
	 * 
	 * @return true if the target subarea is entirely visible on the screen. 
	 */
	public static boolean isAreaEntirelyVisible(int screenAreaWidth, int screenAreaHeight, int screenAreaX, int screenAreaY, int x, int y, int width, int height) {
		// The subarea is given relative to the screen area and is offset here. With area 480x800
		// at (0,0), a box at x 400 and width 100 ends at 500 and fails.
		x += screenAreaX;
		y += screenAreaY;
		
		// If the top left corner is off the screen, no
		if (x < 0) return false;
		if (x + width > screenAreaWidth) return false;
		if (y < 0) return false;
		if (y + height > screenAreaHeight) return false;
		
		// All coordinates should be on the screen
		return true;
	}
	
	/**
	 * Sets the position so an object fits in an area.
	 * 
	 * @param position An int[2] array which contains x and y components of the position.
	 * @param objectSize The object size.
	 * @param totalSize The area size.
	 * 
	 * @return true if the object can be fitted into the area, false otherwise.
	 */
	public static boolean setPositionToFitArea(int[] position, Size objectSize, Size totalSize) {
		// When the object is larger than the area in either dimension, position is left unchanged.
		if (objectSize.getWidth() > totalSize.getWidth() || objectSize.getHeight() > totalSize.getHeight()) {
			return false;
		}
		
		int width = objectSize.getWidth();
		int height = objectSize.getHeight();
		
		// Set the left border in the screen
		if (position[0] < 0) {
			position[0] = 0;
		} else if (position[0] + width > totalSize.getWidth()) {
			// Shifts back just enough to touch the far edge: width 100, area 300, x 250 gives dX
			// 50 and x 200.
			int dX = position[0] + width - totalSize.getWidth();
			position[0] -= dX;
		}
		
		// Set the top border in the screen
		if (position[1] < 0) {
			position[1] = 0;
		} else if (position[1] + height > totalSize.getHeight()) {
			int dY = position[1] + height - totalSize.getHeight();
			position[1] -= dY;
		}
		
		return true;
	}
	
	/**
	 * Sets the background drawable for a view.
	 * 
	 * If supported, uses the view's setBackground() instead of the deprecated form
	 * setBackgroundDrawable().
	 * 
	 * @param view is the background container
	 * @param background is the drawable
	 */
	@SuppressLint("NewApi")
	public static void setBackgroundDrawable(View view, Drawable background) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackground(background);
		}
	}
	
	/**
	 * Reads a string from an InputStream.
	 * 
	 * @param input The InputStream from which to read.
	 * @return The stream's content, each line followed by a newline.
	 * @throws IOException If reading from the stream fails.
	 */
	public static String convertStreamToString(InputStream input) throws IOException {
		// Line breaks of any kind come back as "\n", and a final newline is added even if the
		// input had none. An empty stream gives "". The stream is closed through the reader only
		// when reading succeeds.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
	    String line = null;
	    StringBuilder result = new StringBuilder();

	    while ((line = reader.readLine()) != null) {
	    	result.append(line);
	    	result.append("\n");
	    }

	    reader.close();
	    return result.toString();
	}
	
	/**
	 * Check if there is any activity that can handle the given Intent.
	 * 
	 * @param context The Context to query about available Intents.
	 * @param intent The Intent to query about.
	 * @return true if there is an available activity to handle the Intent, false otherwise.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
	    // Flags 0 means all matching activities are counted, not only default ones.
	    return list.size() > 0;
	}
	
	/**
	 * Checks if a string is valid by comparing it to an array of strings of valid values.
	 * 
	 * @param value the string to check for being valid
	 * @param validValues an array of strings considered to be valid
	 * @return true if the value matches one of the strings in validValues; false otherwise
	 *   (this includes the case where value is null)
	 */
	public static boolean isValidValue(String value, String[] validValues) {
		// Matching is exact and case-sensitive; a null value is never valid.
		if (value == null) {
			return false;
		}
		
		for (String validValue : validValues) {
			if (validValue.equals(value)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isHardwareAccelerationEnabled(Activity context) {
		Window window = context.getWindow();
		if (window != null) {
			// Indicates that this window can be accelerated by hardware acceleration.
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
				return true;
			}
		}
		// Otherwise check whether the activity declares hardware acceleration in its manifest entry.
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(context.getComponentName(), 0);
			return ((info.flags & 0x0200) != 0);
		} catch (PackageManager.NameNotFoundException exc) {
			return false;
		}
	}
	
	public static boolean isTablet(Context ctx) {
	   // Returns whether referenced resource is considered large-class for 
	   // devices screen layout resources.
	   // @return boolean  true if current configuration screen layout resource is 
	   //          large or above; false if screen is below large.
	   final boolean large = 
	           (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	           >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	   if(large)
	       return true;
	   return false;
	}
	
	public static Date parseLocalNotificationDate(String notifDateString) {
		try {
			// Locale.ENGLISH lets English day and month names parse on devices with any default
			// locale. A new formatter per call keeps one SimpleDateFormat from being shared across
			// threads.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			return format.parse(notifDateString);
		} catch (ParseException e) {
			// An unparseable string yields null, so callers must check before scheduling.
			return null;
		}
	}
	
	public static void scheduleLocalNotification(Context ctx, String notifText, Date notifDate) {
		Random rnd = new Random();
		int id = rnd.nextInt();
		Intent intent = new Intent(ctx, LocalNotificationReceiver.class);
		intent.putExtra("notifId", id);
		intent.putExtra("notifText", notifText);
		// The random id is both the extra and the request code, so each alarm gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT only replaces an earlier one if two ids collide.
		PendingIntent notifEvent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; the alarm fires at the next wake
		// after notifDate.
		alarmManager.set(AlarmManager.RTC, notifDate.getTime(), notifEvent);
	}
	
	/**
	 * Only two cases can yield true: a GPS request with fine permission, which accepts either
	 * provider enabled, and a network request with coarse permission. Every other
	 * provider/permission pair returns false, as does a null LocationManager.
	 */
	public static boolean isLocationProviderEnabled(Context ctx, LocationManager locationManager, String locProvider) {
		boolean isAccessedFineLocation = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean isAccessedCoarseLocation = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean result = false;
		if(isAccessedFineLocation && LocationManager.GPS_PROVIDER.equals(locProvider)){
			// With the ACCESS_FINE_LOCATION permission either the GPS or the Network location provider may be used
			result = locationManager != null && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		}else if (isAccessedCoarseLocation && LocationManager.NETWORK_PROVIDER.equals(locProvider)){
			// With the COARSE_LOCATION permission we can use only Network location provider
			result = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return result;
	}
		
	public static boolean isLocationsEnabled(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSProviderEnabled = checkPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) && isLocationProviderEnabled(ctx, locationManager, LocationManager.GPS_PROVIDER);
		boolean isNetworkProviderEnabled = isLocationProviderEnabled(ctx, locationManager, LocationManager.NETWORK_PROVIDER);
		// The non-short-circuit "|" evaluates both checks every time.
		return isGPSProviderEnabled | isNetworkProviderEnabled;
	}
	
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Any active network counts; its connection state is not checked.
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	public static boolean checkPermission(Context ctx, String permission) {
		return PackageManager.PERMISSION_GRANTED == ctx.checkCallingOrSelfPermission(permission);
	}
	
	public static boolean checkWriteExternalStoragePermission(Context ctx) {
		if (checkPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true;
		return false;
	}
	
	/**
	 * Existing files are truncated, and a missing parent directory makes this fail and return
	 * false. True means the write succeeded; a later flush or close failure is ignored.
	 */
	public static boolean saveByteArrayToFile(byte[] bytes, String fullPath) {
		boolean result = false;
		
		File file = new File(fullPath);
		FileOutputStream outputStream = null;
		
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			outputStream.write(bytes);
			result = true; 
		} catch (Exception e){
			Logger.logError("Write to file", "Failed creating file: "+file.getAbsolutePath());
			e.printStackTrace();
		} finally {
			if (outputStream != null) try {
				outputStream.flush();
				outputStream.close();
			} catch (Exception e1) {}
		}
		
		return result;
	}
	
	/**
	 * Needs at least one segment; ("a", "b", "c") gives "a/b/c" with the platform separator and no
	 * trailing separator.
	 */
	public static String makeFilePath(String ... fileSegments) {
		StringBuilder result = new StringBuilder();
		
		// Write all but the last segment
		for (int i = 0; i < fileSegments.length - 1; ++i) {
			result.append(fileSegments[i]);
			result.append(File.separator);
		}
		
		// Last segment without a trailing separator
		result.append(fileSegments[fileSegments.length - 1]);
		
		return result.toString();
	}
	
	public static List<File> getFilesInsideDirectory(File aStartingDir) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();

		File[] filesAndDirs = aStartingDir.listFiles();
		if (filesAndDirs == null) {
			return result;
		}
		for (File file : filesAndDirs) {
			if (file.isFile()) {
				result.add(file);
			}
			else {
				//must be a directory
				//recursive call!
				List<File> deeperList = getFilesInsideDirectory(file);
				result.addAll(deeperList);
			}
		}
		
		return result;
	}
	
	/**
	 * Children are deleted first because a directory must be empty before it can be removed. The
	 * results of delete are not checked.
	 */
	public static void deleteFileOrFolder(File fileOrDirectory) {
		try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteFileOrFolder(child);
                }
            }

            fileOrDirectory.delete();

        } catch (Exception e) {
            Logger.logDebug("Cannot delete file");
        }
    }
	
	/**
	 * The destination gets the source's own name appended, and each recursion passes that path on
	 * as the new parent, so the tree is kept. Copying "/a/b" into "/c" yields "/c/b", and "/a/b/x"
	 * lands at "/c/b/x". Every exception is swallowed, so a partial copy is silent.
	 */
	public static void copyFileOrDirectory(String srcDir, String dstDir) {

        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1);

                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Parent directories are created before the channels open. Opening the output stream truncates
	 * an existing destination, and the whole source is transferred from position 0.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    if (!destFile.getParentFile().exists()) {
	        destFile.getParentFile().mkdirs();
	    }
	    if (!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        destination.transferFrom(source, 0, source.size());
	    } finally {
	        if (source != null) {
	            source.close();
	        }
	        if (destination != null) {
	            destination.close();
	        }
	    }
	}
	
	private static String userAgent;

	public static String getCurrentUserAgent() {

		// The first built string is cached in a static field and reused for the life of the
		// process, so later locale changes are not reflected.
		if (!TextUtils.isEmpty(userAgent) ) {
			return userAgent;
		}

		Locale defLocale = Locale.getDefault();

		StringBuffer buffer = new StringBuffer();

		// The result has the form "Android <release>; <lang>-<country>; <model> Build/<id>" inside
		// this template.
		String stringForm = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
		// release version of OS, we use it later
		String releaseVer = Build.VERSION.RELEASE;
		if (releaseVer.length() > 0) {
			buffer.append(releaseVer);
		} else {
			// default to "1.0"
			buffer.append("1.0");
		}

		buffer.append("; ");

		// and locale
		String hardReleaseString = defLocale.getLanguage();
		if (hardReleaseString != null) {
			buffer.append(hardReleaseString.toLowerCase());
			String language = defLocale.getCountry();
			if (language != null) {
				buffer.append("-");
				buffer.append(language.toLowerCase());
			}
		} else {
			// default to "en"
			buffer.append("en");
		}
		// device model
		if ("REL".equals(Build.VERSION.CODENAME)) {
			String device = Build.MODEL;
			if (device.length() > 0) {
				buffer.append("; ");
				buffer.append(device);
			}
		}
		// and build number
		String buildId = Build.ID;
		if (buildId.length() > 0) {
			buffer.append(" Build/");
			buffer.append(buildId);
		}

		userAgent = String.format(stringForm, buffer);
		return userAgent;
	}
	
	/**
	 * Returns a new map and leaves the input untouched; null is returned as is, and null or empty
	 * keys are kept unchanged. Keys that differ only in case collapse into one entry, and which
	 * value survives depends on HashMap iteration order.
	 */
	public static Map<String, String> makeServerExtrasKeysLowercase(Map<String,String> serverExtras) {
		if (serverExtras == null) {
			return serverExtras;
		}
		
		Map<String, String> newServerExtras = new HashMap<String, String>();
		for(Map.Entry<String, String> entry: serverExtras.entrySet()){
			String key = entry.getKey();
			warnOnKeywordCase(key);
			if (!TextUtils.isEmpty(key)) {
				key = key.toLowerCase();
			}
			newServerExtras.put(key, entry.getValue());
		}
		
		return newServerExtras;
	}
	
	private static final String keywordParamName = "ad_keyword";
	
	/**
	 * Warns at most once per key, only when the key matches a known name ignoring case but not
	 * exactly, e.g. "AD_Width" for "ad_width".
	 */
	private static void warnOnKeywordCase(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		for(String validKey: new String[]{keywordParamName, "ad_width", "ad_height"}) {
			if(!validKey.equals(key) && validKey.equals(key.toLowerCase())){
				Logger.logWarning(String.format("Wrong MoPub configuration! Parameter \"%s\" must be named \"%s\", fixing to \"%s\".", key, validKey, validKey));
				break;
			}
		}
	}
	
	public static String getResString(Context ctx, String resName) {
		String value = null;
		Resources res = ctx.getResources();
		// Looks the name up in the app's own package and returns null when no such string exists.
		int keywordId = res.getIdentifier(resName, "string", ctx.getPackageName());
		if (keywordId > 0) {
			value = res.getString(keywordId);
		}
		return value;
	}
	
	public static boolean getResBoolean(Context ctx, String resName, boolean defValue) {
		boolean value = defValue;
		Resources res = ctx.getResources();
		// defValue is kept when the app defines no bool with this name.
		int boolId = res.getIdentifier(resName, "bool", ctx.getPackageName());
		if (boolId > 0) {
			value = res.getBoolean(boolId);
		}
		return value;
	}
	
	public static int getDfpError(AdError error) {
		// DFP error codes: 0 internal error, 1 invalid request, 2 network error
		int code;
		// BAD_RESPONSE, CANCELED and any unlisted error all fold into the internal-error code 0.
		switch (error.getError()) {
			case NETWORK_ERROR: 
				code = 2;
				break;
			case BAD_RESPONSE: 
				code = 0;
				break;
			case INVALID_REQUEST:
				code = 1;
				break;
			case CANCELED: 
				code = 0;
				break;
			default: 
				code = 0;
		}
		return code;
	}
	
	/**
	 * Fallback order for a present but empty ad_keyword is: server value, then the local
	 * VerveExtras keyword, then the app string resource verve_sdk_partner_keyword. If all are
	 * empty, the last empty or null value is returned and an error is logged.
	 */
	public static String getMopubPartnerKeyword(Context mContext, String logTag, Map<String,String> serverExtras, VerveExtras mVerveExtras) {
		String partnerKeyword = null;
		if (!serverExtras.containsKey(Utils.keywordParamName)) {
			Logger.logWarning(logTag + " - " + Utils.keywordParamName + " parameter is missing, trying local partner keyword !");
		} else {
			partnerKeyword = serverExtras.get(Utils.keywordParamName);
			if (TextUtils.isEmpty(partnerKeyword)) {
				Logger.logWarning(logTag + " - " + Utils.keywordParamName +" parameter is missing, trying local partner keyword !");
				partnerKeyword = mVerveExtras.getPartnerKeyword();
				if (TextUtils.isEmpty(partnerKeyword)) {
					Logger.logWarning(logTag + " - local partner keyword is empty, trying global partner keyword verve_sdk_partner_keyword!");
					partnerKeyword = Utils.getResString(mContext, "verve_sdk_partner_keyword");
					if (TextUtils.isEmpty(partnerKeyword)) {
						Logger.logError(logTag + " - All of the partner keywords: " + Utils.keywordParamName + ", local partner keyword and global partner keyword verve_sdk_partner_keyword are empty!");
					}
				}
			}
		}
		return partnerKeyword;
	}
	
	/**
	 * The DFP extras keyword takes precedence, and the app string resource
	 * verve_sdk_partner_keyword is the only fallback.
	 */
	public static String getDfpPartnerKeyword(Context context, String logTag, DFPExtras dfpExtras) {
		String partnerKey = dfpExtras.getPartnerKeyword();
		if (TextUtils.isEmpty(partnerKey)) {
			Logger.logWarning(logTag + " - Dfp Extras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
			partnerKey = Utils.getResString(context, "verve_sdk_partner_keyword");
			if (TextUtils.isEmpty(partnerKey)) {
				Logger.logError(logTag + " - All of the partner keywords are empty or missing!");
			}
		}
		return partnerKey;
	}
}
