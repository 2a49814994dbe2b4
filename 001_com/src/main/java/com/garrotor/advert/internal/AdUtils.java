package com.garrotor.advert.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.appnexus.opensdk.ResultCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.SuppDataConfig;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.mraid.JsonSize;
import com.garrotor.advert.mediation.AppNexusExtras;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.prefs.ConfigurationRequestSettings;
import com.garrotor.advert.prefs.PayloadManagerSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Some util methods used to wrap various code constructs
 *
 */
public class AdUtils {

	/**
	 * Returns the window frame of the supplied context if it's an activity or
	 * if it's running inside an activity, or of the entire screen if the activity
	 * is fullscreen or there's no way to determine the window frame.
	 * @param context
	 * @return
	 */
	static Rect getWindowFrame(Context context) {

		Rect result = null;

		if (context instanceof Activity) {

			Activity activity = (Activity)context;

			result = new Rect();

			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(result);
		}

		// Falls back to the full screen size when the context is not an Activity, or when the
		// visible frame has zero width or height.
		if (result == null || result.right - result.left == 0 || result.bottom - result.top == 0) {
			// couldn't get the window frame
			Point size = getScreenSize(context);
			result = new Rect(0, 0, size.x, size.y);
		}

		return result;
	}
	
	/**
	 * Returns the dimensions of the device screen. The size itself is the full size of the screen, not restricted to the application, unlike getWindowFrame()
	 * @param context
	 * @return
	 */
	static Point getScreenSize(Context context) {
		
		Point result = new Point();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// If the window service is missing, the point stays at (0, 0).
		if (wm != null)
			wm.getDefaultDisplay().getSize(result);

		return result;
	}

	/**
	 * Converts the DP value to the corresponding pixels coefficient
	 * @param context
	 * @param dp
	 * @return The amount of pixels for the given DP value
	 */
	public static int dpToPx(Context context, float dp) {
		// The fraction is truncated, not rounded: 10dp at density 1.5 gives 15, and 3dp at 1.5
		// gives 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Converts a pixel value to DP
	 * @param context
	 * @param px
	 * @return
	 */
	public static int pxToDp(Context context, int px) {
		// Truncates toward zero: 5px at density 2.0 gives 2.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	
	public static boolean isRectInside(int fullWidth, int fullHeight, int rectLeft, int rectTop, int x, int y, int width, int height) {

		// The rect at offset (x, y) from the origin (rectLeft, rectTop) must lie wholly inside
		// 0..fullWidth and 0..fullHeight. Touching an edge still counts as inside.
		if (x + rectLeft < 0) return false;
		if (x + rectLeft + width > fullWidth) return false;
		if (y + rectTop < 0) return false;
		if (y + rectTop + height > fullHeight) return false;

		return true;
	}
	
	/**
	 * Attempts to move the rect inside the bounds. 
	 * If the rect is larger than the bounds, it will return false and leave the pos untouched.
	 * @param pos
	 * @param rect
	 * @param bounds
	 * @return true if it was possible to place the rect in bounds, false if it was not possible
	 */
	public static boolean clampToBounds(int[] pos, JsonSize rect, JsonSize bounds) {
		
		int width, height;
		
		// This size check must come first. It guarantees the pulled-back position can never go
		// below 0. pos is changed in place and needs at least two entries, x then y.
		if (rect.getWidth() > bounds.getWidth() || rect.getHeight() > bounds.getHeight())
			return false;
		
		width = rect.getWidth();
		height = rect.getHeight();
		
		// Each axis is handled on its own. A negative position snaps to 0, and a position that
		// overflows is pulled back by the overflow amount. For example, with bounds width 100,
		// rect width 30 and x 80, the overflow is 10 and x becomes 70.
		if (pos[0] < 0) pos[0] = 0;
		else if (pos[0] + width > bounds.getWidth()) {
			// go to the left
			int overflow = pos[0] + width - bounds.getWidth();
			pos[0] -= overflow;
		}

		if (pos[1] < 0) pos[1] = 0;
		else if (pos[1] + height > bounds.getHeight()) {
			// go up
			int overflow = pos[1] + height - bounds.getHeight();
			pos[1] -= overflow;
		}
		
		return true;
	}
	
	static String readStream(InputStream in) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		StringBuilder result = new StringBuilder();
		String line;

		while ((line = reader.readLine()) != null) {
			// Every line, including the last, ends with "\n", so "\r\n" line endings come out as
			// "\n" and a trailing newline is always present.
			result.append(line).append("\n");
		}

		// The reader is closed here, which also closes the caller's stream.
		reader.close();

		return result.toString();
	}
	
	/**
	 * Checks if there's at least one activity in the system which's able to execute the intent given as a parameter
	 */
	public static boolean isIntentResolvable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return isIntentResolvable(context, intent);
	}

	/**
	 * Checks if the given string is included in the array, this is a NULL safe call
	 */
	public static boolean containsString(String string, String[] array) {

		// A null string never matches. The array itself must not be null or contain nulls.
		if (string == null) return false;

		for (String item : array) {
			if (item.equals(string)) return true;
		}

		return false;
	}
	
	/**
	 * Checks if the given activity is hardware accelerated
	 * @param activity The activity
	 * @return <code>true</code> if the window or the activity is marked as hardware accelerated
	 */
	public static boolean isFullscreen(Activity activity) {
		
		// Before API 21 this always returns false. After that, the window's hardware-accelerated
		// flag is checked first, then the activity's declared flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		
		Window window = activity.getWindow();
		
		// if the window is hardware accelerated
		if (window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0)
			return true;
		
		// try and detect by checking the activity flags
		try {
			ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			return (activityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Detects if the screen size is in the range for tablets (diagonal size larger than 7")
	 */
	public static boolean isTablet(Context context) {

		Resources resources = context.getResources();

		boolean result = false;

		// we first look for a boolean resource that indicates that the screen size is that of a tablet (the Android definition of it is 7")
		int id = resources.getIdentifier("verve_is_tablet", "bool", context.getPackageName());

		// The verve_is_tablet resource, when the app defines it, overrides the screen-size check
		// entirely.
		if (id > 0) {
			// we found the resource so we set it as the result to return
			result = resources.getBoolean(id);
		} else {
			// resource was not found so we check if the screen size is that of a tablet
			result = (context.getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		return result;
	}
	
	/**
	 * Detects a large screen by its size class (large or extra large), whatever the app's
	 * verve_is_tablet resource says.
	 */
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Parses the supplied date string.
	 * @param dateString
	 * @return The parsed date, or null if the string was null, empty or invalid
	 */
	public static Date parseDate(String dateString) {

		try {
			// The English locale keeps day and month names parseable whatever the device language.
			// Null, empty or mismatching input yields null.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			return format.parse(dateString);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void storeDate(Context context, String name, Date time) {
		LocalNotificationScheduler.schedule(context, name, time);
	}

	public static void scheduleNotification(Context context, String text, Date date) {
		LocalNotificationScheduler.schedule(context, text, date);
	}
	
	/**
	 * Method which tests if the location provider is usable or not. This takes into account the user's appliation-specific and OS-related
	 * settings regarding the provider's accuracy and permissions. The app can have the keys for a certain provider but if the user
	 * has turned off location services the AdManager will handle that.
	 * @param context
	 * @param manager
	 * @param provider
	 * @return <code>true</code> if the provider can provide routines with location data to use with the ads.
	 * 
	 */
	public static boolean isLocationProviderUsable(Context context, LocationManager manager, String provider) {

		boolean result = false;
		boolean hasFinePermission = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean hasCoarsePermission = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

		// A GPS request needs fine permission but is satisfied by either provider being enabled. A
		// network request needs coarse permission and the network provider. Any other provider
		// name returns false.
		if (hasFinePermission && LocationManager.GPS_PROVIDER.equals(provider)) {
			// if we have permission to run and check GPS and the provider is gps we check if the location provider is usable
			result = manager != null &&
					(   isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER) ||
							isProviderEnabled(manager, LocationManager.GPS_PROVIDER)    );
		}
		else if (hasCoarsePermission &&  LocationManager.NETWORK_PROVIDER.equals(provider)) {
			// if we have permission send call network provider and the provider is network then we check if that provider is usable
			result = manager != null && isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER);
		}

		return result;
	}

	private static boolean isProviderEnabled(LocationManager manager, String provider) {
		try {
			// Any failure, including a null manager, is reported as a disabled provider.
			return manager.isProviderEnabled(provider);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Tests if there is any location provider
	 */
	public static boolean hasLocationProvider(@NonNull Context context) {

		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		return manager != null &&
				(   isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER) ||
						isProviderEnabled(manager, LocationManager.GPS_PROVIDER)    );
	}

	/**
	 * Detects if the location services are available but are limited to a coarse
	 * provider.
	 *
	 * @param context
	 * @return
	 */
	public static boolean isLocationPermissionLimited(Context context) {

		// check if the full location permission and network providers are available
		boolean fineLocation = hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
		boolean coarseLocation = hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");

		boolean limitedAccess = coarseLocation && !fineLocation;

		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		boolean networkProvider = isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER);
		boolean gps = isProviderEnabled(manager, LocationManager.GPS_PROVIDER);

		// && binds tighter than ||. So access counts as limited either with coarse-only
		// permission, or with the network provider on and GPS off. A null manager reads both
		// providers as disabled.
		return limitedAccess || networkProvider && !gps;
	}

	/**
	 * Detects if location services are enabled.
	 * @return <code>true</code> if the application can use location services.
	 */
	public static boolean isLocationAvailable(Context context) {

		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		boolean result = false;

		result |= hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") && isLocationProviderUsable(context, manager, LocationManager.GPS_PROVIDER);
		result |= isLocationProviderUsable(context, manager, LocationManager.NETWORK_PROVIDER);

		return result;
	}

	/**
	 * Detects if the mobile data is turned on
	 * @return <code>true</code> if the mobile data connection is enabled
	 */
	public static boolean isNetworkConnected(@NonNull Context context) {

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager != null) {
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

		return false;
	}

	/**
	 * Tests if the application has access to a certain persmission
	 */
	public static boolean hasPermission(Context context, String permission) {

		boolean result = false;

		try {
			// Any throwable, such as one from an unknown permission name, is reported as not
			// granted.
			result = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable t) {
		}

		return result;
	}
	
	/**
	 * Deletes the file(s). If the file is a folder all files under it are recursively removed.
	 * @param file The file or directory path to delete
	 */
	public static void deleteRecursively(File file) {
		
		try {
			if (file == null) return;
			
			if (file.isDirectory()) {
				// Children are deleted first because a non-empty directory cannot be deleted. A
				// null listing skips straight to deleting the file itself.
				File[] subFiles = file.listFiles();
				
				if (subFiles != null) {
					for (File sub : subFiles)
						deleteRecursively(sub);
				}
			}
			
			// A failed delete is ignored, and so is any exception; the method never throws.
			if (!file.delete()) {
				// failed to delete file
			}
		}
		catch (Exception e) {
		}
	}
	
	static private String cachedUserAgent;
	
	/**
	 * Builds an user agent string which is related to the one in the browser. The result is cached.
	 * @return
	 */
	static String getUserAgent() {

		// The string is built once per process and reused. An empty cached value is treated as not
		// built yet.
		if (!TextUtils.isEmpty(cachedUserAgent)) {
			return cachedUserAgent;
		}

		Locale locale = Locale.getDefault();
		StringBuffer buffer = new StringBuffer();

		// basic user agent format
		String ua = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

		// the version of android we're running on
		String version = Build.VERSION.RELEASE;

		if (version.length() > 0) {
			buffer.append(version);
		} else {
			// default to "1.0"
			buffer.append("1.0");
		}

		buffer.append("; ");

		// the default language
		String language = locale.getLanguage();

		if (language != null) {
			buffer.append(language.toLowerCase(Locale.US));

			String country = locale.getCountry();
			if (country != null) {
				buffer.append("-");
				buffer.append(country.toLowerCase(Locale.US));
			}
		} else {
			// default to "en"
			buffer.append("en");
		}

			// add the model if we're not running in a debug environment on a device that's not yet released
			if ("REL".equals(Build.VERSION.CODENAME)) {
				String model = Build.MODEL;

				if (model.length() > 0) {
					buffer.append("; ");
					buffer.append(model);
				}
			}

			// add the build id to the user agent
			String id = Build.ID;
			if (id.length() > 0) {
				buffer.append(" Build/");
				buffer.append(id);
			}

		// The buffer fills the single %s. It has the form "<release>; <lang>-<country>; <model>
		// Build/<id>", with the last two parts present only when non-empty.
		cachedUserAgent = String.format(ua, buffer);
		return cachedUserAgent;
	}
	
	/**
	 * Normalized the keys from this map because in the server side we only care about the keys in lower case.
	 * We also warn if there's some reserved name as key.
	 * @param map The map to copy
	 * @return The normalized map, or null if the supplied map was null
	 */
	public static Map<String, String> normalizeKeys(Map<String, String> map) {
		
		if (map == null) return null;
		
		// The result is always a new HashMap, so later changes to the input map do not reach it.
		HashMap<String, String> result = new HashMap<>();
		
		for (Map.Entry<String, String> e : map.entrySet()) {
			
			String key = e.getKey();
			
			warnReservedKey(key);
			
			// Null and empty keys are kept as they are. Keys that differ only in case collapse
			// into one entry, and whichever is iterated last wins.
			if (!TextUtils.isEmpty(key))
				key = key.toLowerCase(Locale.US);
			
			result.put(key, e.getValue());
		}
		
		return result;
	}
	
	private static void warnReservedKey(String key) {
		
		// no need to check null or empty key
		if (TextUtils.isEmpty(key)) return;
		
		String[] reservedKeys = new String[] {"ad_keyword", "ad_width", "ad_height"};
		
		for (String k : reservedKeys) {
			
			if (k.equals(key)) continue;
			
			if (k.equals(key.toLowerCase(Locale.US))) {
				return;
			}
		}
	}

	/**
	 * Returns the string resource for the name given as parameter.
	 * @param context The context to use
	 * @param name The name of the string resource
	 * @return The string from the resources or null if it wasn't found
	 */
	@Nullable
	public synchronized static String getStringResource(Context context, String name) {

		String result = null;

		Resources res = context.getResources();

		// The name is resolved at run time in the app's own package, so the host app can supply or
		// override the value. A missing resource gives null.
		int idVerve = res.getIdentifier(name, "string", context.getPackageName());

		if (idVerve > 0) {
			result = res.getString(idVerve);
		}

		return result;
	}

	public synchronized static boolean getBooleanResource(Context context, String name, boolean defaultValue)  {

		boolean result = defaultValue;

		Resources res = context.getResources();

		// Returns the default when the app defines no boolean with this name.
		int idVerve = res.getIdentifier(name, "bool", context.getPackageName());

		if (idVerve > 0) {
			result = res.getBoolean(idVerve);
		}

		return result;
	}

	/**
	 * Can be used to determine whether a certain resource with a boolean value is present.
	 * Helps determine whether the context includes the provided value or not.
	 *
	 * @param context the context to get the resources from
	 * @param name    the name of the resource
	 * @return true if there is a boolean resource with the provided name
	 */
	public static boolean hasBooleanResource(@NonNull Context context, @NonNull String name) {
		Resources resources = context.getResources();

		return resources.getIdentifier(name, "bool", context.getPackageName()) > 0;
	}

	public static int getIntegerResource(Context context, String name, int defaultValue) {

		int result = defaultValue;

		Resources res = context.getResources();

		// Returns the default when the app defines no integer with this name.
		int idVerve = res.getIdentifier(name, "integer", context.getPackageName());

		if (idVerve > 0) {
			result = res.getInteger(idVerve);
		}

		return result;
	}
	
	public static int toPlatformValue(int vertPos) {
		
		int pos = 0;
		
		// Codes 1, 2 and 3 (top, center, bottom) map to 2, 0 and 1. Any other code maps to 0, the
		// same value as center.
		switch (vertPos) {
			case 1:
				// top
				pos = 2;
				break;

			case 2:
				// center
				pos = 0;
				break;

			case 3:
				// bottom
				pos = 1;
				break;

		}
		return pos;
	}
	
	public static ResultCode toResultCode(AdError adError) {
		
		// Error kinds without a case here, along with BAD_RESPONSE and CANCELED, are reported as
		// INTERNAL_ERROR.
		ResultCode result = ResultCode.INTERNAL_ERROR;
		
		switch (adError.getError()) {
		
			case NETWORK_ERROR:
				result = ResultCode.NETWORK_ERROR;
				break;
				
			case BAD_RESPONSE:
				result = ResultCode.INTERNAL_ERROR;
				break;
				
			case INVALID_REQUEST:
				result = ResultCode.INVALID_REQUEST;
				break;
				
			case CANCELED:
				result = ResultCode.INTERNAL_ERROR;
				break;
		}
		
		return result;
	}
	
	/**
	 * Turns the error code of a video ad request (0 no ad, 1 network failure, 2 other failure, 3 refused or not
	 * answered with 200) into the Google Mobile Ads failure code.
	 */
	public static int toFailureCode(int videoErrorCode) {

		switch (videoErrorCode) {

			case 0:
				return com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL;

			case 1:
				return com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR;

			default:
				return com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR;
		}
	}

	/**
	 * Tells whether the host app holds the Google Mobile Ads class of the given simple name (package
	 * com.google.android.gms.ads.doubleclick).
	 */
	public static boolean isClassAvailable(Context context, String className) {
		try {
			Class.forName("com.google.android.gms.ads.doubleclick." + className, false, context.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getAppNexusPartnerKeyword(Context context, String placementId, AppNexusExtras extras) {
		
		//  check the local extras for the partner keyword
		
		String adKeyword = extras.getPartnerKeyword();
		
		// The local keyword is preferred, then the stored one. The result may still be empty, in
		// which case an error is logged but the value is returned anyway.
		if (TextUtils.isEmpty(adKeyword)) {

			// partner keyword is empty

			VerveLog.warn(context.getString(R.string.warning_appNexus_partnerKeywordEmpty, placementId));

			adKeyword = ServiceUtils.getStoredPartnerKeyword(context);

			if (TextUtils.isEmpty(adKeyword)) {

				// stored partner keyword is empty

				VerveLog.error(context.getString(R.string.error_appNexus_partnerKeywordEmpty, placementId));
			}
		}

		return adKeyword;
	}

	public static String getMoPubKeyword(Context context, String adUnitId, Map<String, String> moPubExtras, VerveExtras verveExtras) {
		//  check for ad keyword
		String adKeyword = null;

		// A missing key stops here with a null keyword and no fallback. Only a present but empty
		// value falls back to the local extras and then to the stored keyword.
		if (!moPubExtras.containsKey("ad_keyword")) {
			// ad keyword is missing

			VerveLog.warn(context.getString(R.string.warning_moPub_adKeywordMissing, adUnitId));
		} else {
			adKeyword = moPubExtras.get("ad_keyword");

			if (TextUtils.isEmpty(adKeyword)) {
				// ad keyword is empty

				VerveLog.warn(context.getString(R.string.warning_moPub_adKeywordMissing, adUnitId));

				// check the local extras for the partner keyword

				adKeyword = verveExtras.getPartnerKeyword();

				if (TextUtils.isEmpty(adKeyword)) {

					// partner keyword is empty

					VerveLog.warn(context.getString(R.string.warning_moPub_localPartnerKeywordEmpty, adUnitId));

					adKeyword = ServiceUtils.getStoredPartnerKeyword(context);

					if (TextUtils.isEmpty(adKeyword)) {

						// stored partner keyword is empty

						VerveLog.error(context.getString(R.string.error_moPub_allPartnerKeywordsEmpty, adUnitId));
					}
				}
			}
		}

		return adKeyword;
	}
	
	public static String getDfpPartnerKeyword(Context context, String adUnitId, DFPExtras extras) {
		
		//  check the local extras for the partner keyword
		
		String adKeyword = extras.getPartnerKeyword();
		
		if (TextUtils.isEmpty(adKeyword)) {

			// partner keyword is empty

			VerveLog.warn(context.getString(R.string.warning_dfp_partnerKeywordEmpty, adUnitId));

			adKeyword = ServiceUtils.getStoredPartnerKeyword(context);

			if (TextUtils.isEmpty(adKeyword)) {

				// stored partner keyword is empty

				VerveLog.error(context.getString(R.string.error_dfp_allPartnerKeywordsEmpty, adUnitId));
			}
		}

		return adKeyword;
	}
	
	public static VerveExtras getVerveExtras(
			Context context, String adUnitId, Map<String, Object> localExtras) {
		
		// Every path returns extras with a category set; NEWS_AND_INFORMATION fills in when none
		// was given.
		if (localExtras == null) {
			// no local extras set

			VerveLog.info(context.getString(R.string.info_moPub_localExtrasMissing, adUnitId));

			VerveExtras extras = VerveExtras.emptyExtras();

			// must set a category as we cannot proceed without it
			extras.setCategory(Category.NEWS_AND_INFORMATION);

			return extras;
		} else {
			// get Verve extras
			
			Object object = localExtras.get("Verve Ad Network");

			VerveExtras extras = null;
			
			// Only a VerveExtras stored under this exact key is used. Any other object there is
			// ignored and replaced with empty extras.
			if (object instanceof VerveExtras)
				extras = (VerveExtras) object;
			else {
				// MoPub extras missing
			
				VerveLog.info(context.getString(R.string.info_moPub_moPubExtrasMissing, adUnitId));
			
				extras = VerveExtras.emptyExtras();
			}

			// if there is no category in the extras set one

			if (extras.getCategory() == null) {

				VerveLog.info(context.getString(R.string.info_mediation_categoryNotSet, adUnitId));

				// must set a category as we cannot proceed without it
				extras.setCategory(Category.NEWS_AND_INFORMATION);
			}

			return extras;
		}
	}

	/**
	 * Shows a simple error message in a dialog, if the app is debuggable.
	 *
	 * @param context the app's context
	 * @param message the message to show
	 * @return true if the app is debuggable and thus the dialog shown, or false if nothing was shown
	 */
	public static boolean showDebugErrorDialog(@NonNull Context context, String message) {

		boolean dialogShown = isDebuggableApp(context);

		if (dialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder
					.setTitle(context.getString(R.string.other_implementation_error))
					.setMessage(context.getString(R.string.other_must_use_activity_context, message));

			Dialog dialog = builder.create();
			dialog.show();
		}

		return dialogShown;
	}

	/**
	 * Simple helper to test that the string is not empty or only white-spaces.
	 *
	 * @param string the string
	 * @return true if the string is empty or only white-spaces, false otherwise
	 */
	public static boolean isBlank(String string) {

		// Null and "" both count as blank, as does a string made only of whitespace characters.
		if (string != null) {
			int len = string.length();

			for (int j = 0; j < len; j++) {
				if (!Character.isWhitespace(string.charAt(j))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Reads the content of one of the assets from the project and returns it as string.
	 *
	 * @param context   the context of the application that reads the assets
	 * @param assetPath the path to the file in the application's asset/assets folder
	 * @return a string with the file content (UTF-8) or null in case of any errors
	 */
	public static String readAssetAsString(Context context, String assetPath) {

		String result = null;

		AssetManager assets = context.getAssets();

		try {
			InputStream is = assets.open(assetPath);

			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			result = new String(buffer, "UTF-8");

		} catch (Exception e) {
			// something went wrong while extracting the file
			result = null;
		}

		return result;
	}

	/**
	 * Reads the content of a resource (file) in the classpath
	 *
	 * @param path the path of the resource relative to the classpath
	 * @return a string with the file content (UTF-8) or null in case of any errors
	 */
	public static String readResourceAsString(String path) {

		String result = null;

		try {

			ClassLoader cl = AdUtils.class.getClassLoader();
			InputStream in = cl.getResourceAsStream(path);

			int size = in.available();

			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();

			result = new String(buffer, "UTF-8");

		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Detects whether the device is currently in landscape mode.
	 *
	 * @param context the context
	 * @return true in case of landscape mode, or false in case of portrait mode
	 */
	public static boolean isLandscape(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

	}

	/**
	 * Obtains a private directory in the local (internal) storage where there is no backup for this app. This API
	 * is only available on Android versions "Lollipop" (API 21) and newer. On older versions the regular private
	 * files directory is returned, which might be backed up.
	 *
	 * @param context the context
	 * @return the private folder under the local storage which's excluded from backup on API 21 and newer
	 */
	public static File getNoBackupDir(Context context) {

		File folder;

		// The no-backup directory exists from API 21; older versions fall back to the regular
		// files directory, which may be backed up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// this API is available only from Lollipop
			folder = context.getNoBackupFilesDir();

		} else {

			// in older versions fall back to the regular private folder
			folder = context.getFilesDir();

		}

		return folder;
	}

	/**
	 * Obtains a private directory in the local (internal) storage. The difference between this and {@link AdUtils#getNoBackupDir(Context)}
	 * is that the directory <b>could be</b> backed up. Thus, do not store sensitive data.
	 *
	 * @param context the context
	 * @return the private folder under the internal storage where the data can be backed up
	 */
	public static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}
	
	/**
	 * Formats a double as a string, replacing the decimals beyond the precision with zeros
	 * @param value
	 * @param precision The maximum amount of decimals allowed. If more, it will truncate it
	 * @return
	 */
	static String formatDouble(double value, int precision) {
		
		String str = String.valueOf(value);
		
		if (precision < 0) return str;
		
		StringBuilder sb = new StringBuilder(str);
		
		final int length = str.length();
		int dot = str.indexOf('.');
		
		if (dot > -1) {
			
			int decimals = 0;
			
			// This truncates rather than rounds. Every digit after the dot past the precision is
			// overwritten with '0', so the string keeps its length. For example, 12.34567 with
			// precision 2 becomes "12.34000", and 1.999 with precision 1 becomes "1.900".
			for (int i = dot + 1; i < length; i++) {
				
				decimals++;
				
				if (decimals > precision)
					sb.setCharAt(i, '0');
			}
		}
		
		return sb.toString();
	}

	static float roundToPrecision(float value, int precision) {
		
		if (precision < 0) return value;
		
		// Accuracy is never reduced here, only raised to a floor that grows as precision shrinks.
		// With precision 3, an accuracy of 20 becomes 111 and an accuracy of 500 stays 500.
		// Precisions above 8 leave the value as is.
		switch (precision) {
			
		case 0:
			return maxFloat(value, 111000f);
			
		case 1:
			return maxFloat(value, 11100f);
			
		case 2:
			return maxFloat(value, 1110f);
			
		case 3:
			return maxFloat(value, 111f);
			
		case 4:
			return maxFloat(value, 11.1f);

		case 5:
			return maxFloat(value, 1.11f);
			
		case 6:
			return maxFloat(value, 0.111f);

		case 7:
			return maxFloat(value, 0.0111f);
			
		case 8:
			return maxFloat(value, 0.00111f);

		default:
			return value;
		}

	}
	
	private static float maxFloat(float a, float b) { return a > b ? a : b; }
	
	private static double roundDouble(double value, int precision) {
		
		double result = value;

		try {
			// The zero-padded string from formatDouble is parsed back, so 12.34567 at precision 2
			// ends up as 12.34. If the text cannot be parsed, the unrounded value is kept.
			result = Double.parseDouble(formatDouble(value, precision));
		} catch (NumberFormatException nfe) {
		}

		return result;
	}
	
	/**
	 * Rounds a location to the supplied amount of decimals
	 * @param location The location to process
	 * @param precision The rounding precision. The value 3 means 3 decimals.
	 * @return The supplied location with rounded latitude and longitude values
	 */
	public static Location roundLocation(Location location, int precision) {
		
		if (location == null) return null;
		
		// A negative precision means no limit, and the same instance is returned unchanged.
		if (precision < 0) return location;

		// The copy gets the rounded values, so the caller's Location is never modified.
		Location out = new Location(location);
		
		out.setLatitude(roundDouble(location.getLatitude(), precision));
		out.setLongitude(roundDouble(location.getLongitude(), precision));
		out.setAccuracy(roundToPrecision(location.getAccuracy(), precision));
		
		return out;
	}

	/**
	 * Rounds a location using the accuracy limit from the SDK config or the resources
	 * @param location The location to process
	 * @return The supplied location with rounded latitude and longitude values
	 */
	public static Location applyLocationPrecision(Location location) {
		return applyAccuracyLimit(getSdkContext(), location);
	}

	private static Location applyAccuracyLimit(@Nullable Context context, Location location) {

		// Without an initialised SDK context, the location is returned unrounded.
		if (context == null) {
			// API not initialized, we can't apply location precision
			return location;
		}

		if (location == null) {
			return null;
		}

		int accuracyLimit = getLocationAccuracyLimit();

		return roundLocation(location, accuracyLimit);
	}

	/**
	 * Tries to obtain the base context of the SDK.
	 * @return The android context, or null if the SDK is not initialized and there was no context given
	 */
	@Nullable
	public static Context getSdkContext() {
		// add a try/catch because there might be cases when the context is not available

		Context context = null;

		try {
			context = VerveAdSDK.getContext();
		} catch (Exception e) {
			// context not available
		}

		return context;
	}

	private static int getLocationAccuracyLimit() {

		// first get the limit from the SDK context
		Context context = getSdkContext();
		return resolveAccuracyLimit(context);
	}

	/**
	 * Tries to obtain the maximum value of accuracy for the location routine. The value can come from
	 * either the SDK config or by a resource value.
	 *
	 * @param context the context to read values from
	 * @return the valid accuracy limit, or <code>-1</code> if no limit is imposed
	 */
	public static int resolveAccuracyLimit(@Nullable Context context) {

		if (context == null) {
			// no context, aka precision can't be applied
			return -1;
		}

		// we get the accuracy limit from the config or from the resources
		ConfigSet config = SdkReflector.createAdConfig();
		int lim1 = config.getLocationSettings().getAccuracyLimit();
		int lim2 = AdUtils.getIntegerResource(context, "verve_sdk_location_accuracy_limit", -1);

		// The SDK config value wins over the resource value. Any negative value counts as unset,
		// and 0 is a valid limit meaning zero decimals.
		if (lim1 < 0 && lim2 < 0) {
			// there's no value set either in the resources or in the config
			return -1;
		}

		if (lim1 > -1) {
			return lim1; // we have a SDK config value
		}

		if (lim2 > -1) {
			return lim2;	// we have a resource value
		}

		// invalid value, just return -1
		return -1;
	}
	
	/**
	 * Shows a notification with app development error
	 * @param context
	 */
	public static void showIntegrationErrorNotification(Context context) {

		if (!areNotificationsEnabled(context)) {
			// notifications are disabled
			return;
		}

		String errorText = String.format(context.getString(R.string.other_integration_error_text), context.getString(R.string.other_getting_started_link));
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (notificationManager != null) {

			ensureNotificationChannel(context, notificationManager);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);

			notificationBuilder.setContentTitle(context.getString(R.string.other_verve_ad_sdk_integration))
					.setContentText(errorText)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(errorText));

			notificationBuilder.setSmallIcon(R.drawable.verve_ad_sdk_icon);

			Uri uri = Uri.parse(context.getString(R.string.other_getting_started_link));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			Notification notification = notificationBuilder.build();

			applyNotificationDefaults(context, notification);

			// A fixed id means a repeated call replaces the shown notification rather than
			// stacking a new one.
			notificationManager.notify(777999, notification);
		}
	}

	/**
	 * Shows a custom notification.
	 *
	 * @param context
	 */
	public static void showNotification(@NonNull Context context, String text) {

		if (!areNotificationsEnabled(context)) {
			// notifications are disabled
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// only attempt to show the notification of the notification manager is ok
		if (notificationManager != null) {

			ensureNotificationChannel(context, notificationManager);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);

			notificationBuilder.setContentTitle(context.getString(R.string.other_verve_ad_sdk_integration))
					.setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

			notificationBuilder.setSmallIcon(R.drawable.verve_ad_sdk_icon);

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

			notificationBuilder.setContentIntent(pendingIntent);

			Notification notification = notificationBuilder.build();

			// show the notification with sound, vibration and lights
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

			// Same fixed-id rule as the integration notification, under a different id so the two
			// never replace each other.
			notificationManager.notify(444555, notification);

		}
	}

	private static final String NOTIFICATION_CHANNEL = "verve_adsdk_channel_id";

	public static void ensureNotificationChannel(@NonNull Context context, @NonNull NotificationManager notificationManager) {

		// if the API level >= 26 then we need to create/get the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// API level >= 26
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);

			String newName = context.getString(R.string.other_notification_channel_name);

			// allow the channel name to be overridden in the config file
			final String channelName = getStringResource(context, "verve_sdk_notification_channel_name");

			if (notificationChannel == null) {
				// channel is not yet created, use the channel name provided by the client if there is one
				if (!TextUtils.isEmpty(channelName)) {
					// channel name is set, use it instead of our default name
					newName = channelName;
				}

				notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, newName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
			} else {
				// channel is already created, we may need to re-create it with new name

				String oldName = notificationChannel.getName().toString();

				// An existing channel is replaced only when a non-empty resource name differs from
				// its current name. The default name is used only when the channel is first
				// created.
				if (!TextUtils.isEmpty(channelName) && !oldName.equals(channelName)) {
					// channel name is set, is different from the old name => update it
					notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL);

					notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
		}

	}

	/**
	 * Detects if the supplied activity is running in multi window mode. This API is available only on newer versions (24+).
	 *
	 * @param activity the activity to test
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static boolean isInMultiWindow(@Nullable Activity activity) {

		boolean result = false;

		if (activity != null) {
			// this API only applies on versions Nougat (N) = 24 +
			result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
		}

		return result;
	}

	/**
	 * Read the source of an HTML file saved in the raw resources of the application
	 *
	 * @param context
	 * @param id
	 * @return
	 */
	public static String readRawResource(Context context, int id) {

		InputStream is = context.getResources().openRawResource(id);

		if (is == null) {
			// resource not found, maybe a wrong id?
			throw new IllegalArgumentException("Cannot find template: " + id);
		}

		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			// The stream is decoded as UTF-8. A read failure is rethrown as an unchecked
			// IllegalStateException, and both reader and stream are closed in every case.
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line = br.readLine();

			while ( line != null) {
				sb.append(line).append('\n');
				line = br.readLine();
			}

		} catch (Exception e) {

			// reading failed
			throw new IllegalStateException(e);

		} finally {

			try {
				if (br != null)
					br.close();
				is.close();
			} catch (Exception e) {
				// nothing to do here
			}
		}

		return sb.toString();
	}

	/**
	 * Applies default notification preferences.
	 *
	 * @param context
	 * @param notification
	 */
	public static void applyNotificationDefaults(Context context, @NonNull Notification notification) {

		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// Vibration is only requested when the app declares the VIBRATE permission. Sound and
		// lights are always added.
		notification.defaults |= (PermissionUtils.isPermissionDeclared(context, Manifest.permission.VIBRATE)) ?
				(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS) :
				(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
	}

	@SuppressWarnings("deprecation")
	static Spanned fromHtmlCompat(String html) {

		// The two-argument form only exists from API 24; older versions use the deprecated
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}

	}

	private static final String ACTION_BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED";

	/**
	 * Provides the battery level as a value between 0 and 100. In case of unknown value, a negative value will be returned.
	 *
	 * @param batteryStatus the battery sticky intent
	 * @return value between 0 and 100 representing the battery level, or negative value in case of unknown battery status
	 */
	public static double getBatteryLevel(Intent batteryStatus) {

		int level = -1;
		double scale = -1;

		if (batteryStatus != null) {
			level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}

		double percentageLevel = -1;

		if (level >= 0 && scale > 0) {
			// The scale is a double, so this is a floating-point division: level 37 with scale 50
			// gives 74.0. A missing extra or a zero scale keeps the result at -1.
			percentageLevel = ((level * 100) / scale);
		}

		return percentageLevel;
	}

	/**
	 * Reads the battery level and provides the info if available. If reading the battery status fails, the returned
	 * value will correspond to a low battery (10%).
	 *
	 * @param context the context to use for obtaining system services
	 * @return a value between 0.0f and 100.0f representing the battery level, or a negative value in case of unknown battery status
	 */
	public static float getBatteryLevelFloat(Context context) {

		float level;

		try {

			IntentFilter battFilter = new IntentFilter(ACTION_BATTERY_CHANGED);

			// read the sticky battery intent
			Intent status = context.registerReceiver(null, battFilter);

			level = (float) getBatteryLevel(status);

		} catch (Exception e) {
			// registering receiver failed, just return an estimate battery
			level = 10f;
		}

		return level;
	}

	/**
	 * Reads the battery level and provides the info if available.
	 *
	 * @return a value between 0.0d and 100.0d representing the battery level, or a negative value in case of unknown battery status
	 */
	public static double getBatteryLevelDouble(@NonNull Context context) {

		IntentFilter battFilter = new IntentFilter(ACTION_BATTERY_CHANGED);

		// read the sticky battery intent
		Intent status = context.registerReceiver(null, battFilter);

		return getBatteryLevel(status);
	}

	public static boolean hasSystemProxy() {

		return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
	}

	@Nullable
	public static String nonEmptyUrlOr(@Nullable String url, String defaultUrl) {
		// Text must parse both as a URL and as a URI; anything failing either check, or empty
		// text, yields the default.
		return (!TextUtils.isEmpty(url) && isValidUrl(url)) ? (url) : (defaultUrl);
	}

	@Nullable
	public static String validUrlOrNull(@Nullable String url) {
		return nonEmptyUrlOr(url, null);
	}

	private static boolean isValidUrl(String str) {

		// see if it's valid URL
		try {
			URL url = new URL(str);
			url.toURI();
			return true;
		} catch (MalformedURLException ignore) {
			return false;
		} catch (URISyntaxException ignore) {
			return false;
		}
	}

	/**
	 * Returns the HTTP response's stream as it is.
	 *
	 * @param contentEncoding the HTTP header's "Content-Encoding" information (not used)
	 * @param stream          the response stream
	 * @return the supplied input stream
	 * @throws IOException declared for callers reading the stream
	 */
	public static InputStream wrapStream(String contentEncoding, InputStream stream) throws IOException {
		// The encoding argument is ignored and the stream is returned untouched.
		return stream;
	}

	/**
	 * Tests if the app is allowed to send cleartext (http) traffic.
	 */
	@SuppressLint("NewApi")
	public static boolean isCleartextAllowed() {

		boolean value = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				NetworkSecurityPolicy nsPolicy = NetworkSecurityPolicy.getInstance();
				// Cleartext is allowed when the policy permits it globally, or when both named
				// hosts are permitted. Before API 23, and when the policy cannot be read, it is
				// assumed allowed.
				value = nsPolicy.isCleartextTrafficPermitted() ||
						nsPolicy.isCleartextTrafficPermitted("adserver.example") && nsPolicy.isCleartextTrafficPermitted("api.example");
			} catch (Exception e) {
				// network security cannot be accessed
				value = true;
			}
		}

		return value;
	}

	/**
	 * Tests if the running app and its target are for Lollipop +
	 */
	public static boolean targetsAtLeastLollipop(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Both the running OS and the app's target must be at API 21 or above; an unreadable
			// target counts as 0 and fails.
			if (getTargetSdkVersion(context) >= Build.VERSION_CODES.LOLLIPOP) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if the user has disabled tracking based on current API level and the configuration parameters.
	 *
	 * @param context the context to use
	 * @param config  the config values for the restrictions
	 * @return <code>true</code> if tracking is disabled, <code>false</code> otherwise
	 */
	public static boolean isTrackingRestricted(@NonNull Context context, @NonNull ConfigSet config) {

		boolean restricted;

		if (targetsAtLeastLollipop(context)) {
			// the app is created for API level 21 or later
			restricted = !config.getTrackingSettings().isTrackingAllowedLollipop();
		} else {
			// the app was created for an older API Level
			restricted = !config.getTrackingSettings().isTrackingAllowedLegacy();
		}

		return restricted;
	}

	/**
	 * Tests if tracking is restricted based on the current SDK config.
	 *
	 * @param context
	 */
	public static boolean isTrackingRestricted(@NonNull Context context) {

		// we obtain we configuration information
		ConfigSet config = SdkReflector.createAdConfig();

		// This returns the tracking restriction for the current SDK config.
		return isTrackingRestricted(context, config);
	}

	private static Integer cachedTargetSdk = null;

	private static int getTargetSdkVersion(Context context) {

		// The target SDK is cached after the first successful read. A failed lookup leaves the
		// cache null, so the next call tries again and this one reports 0.
		if (cachedTargetSdk == null) {
			try {
				cachedTargetSdk = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
			} catch (Exception e) {
				// nothing to do
			}
		}

		return cachedTargetSdk == null ? 0 : cachedTargetSdk;
	}

	/**
	 * Tests if the app and its target are for Marshmallow +
	 */
	public static boolean targetsAtLeastMarshmallow(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempts to find the launcher label of the app of the supplied context.
	 * @param context
	 * @return
	 */
	@Nullable
	public synchronized static String getAppLabel(Context context) {

		try {
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			final List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(mainIntent, 0);

			for (ResolveInfo launchable : launchables) {
				// The first launcher activity belonging to this package supplies the label. An app
				// without one, or any lookup failure, gives null.
				if (launchable.activityInfo.packageName.equals(context.getPackageName())) {
					return launchable.activityInfo.loadLabel(context.getPackageManager()).toString();
				}
			}
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Obtains the version code of the app.
	 *
	 * @param context
	 * @return
	 */
	public synchronized static int getAppVersionCode(@NonNull Context context) {

		int result = -1;

		try {
			// Returns -1 when the package info cannot be read.
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// nothing to do
		}

		return result;
	}

	public synchronized static String sha256Hex(String str, int limit) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(str.getBytes("UTF-8"));
		byte[] bytes = digest.digest();

		StringBuilder sb = new StringBuilder();

		for (byte b : bytes) {
			// Each byte becomes two lowercase hex digits. Adding 0x100 forces a leading 1 that
			// substring(1) then drops, which keeps the zero padding: 0x0a gives 0x10a, "10a", then
			// "0a". The full digest always gives 64 characters.
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}

		bytes = sb.toString().getBytes("UTF-8");
		// The limit cuts the hex text, not the digest: a limit of 16 keeps the first 16 hex
		// digits. A limit above 64 keeps all of them. A negative limit makes Arrays.copyOf throw.
		if (bytes.length > limit) {
			bytes = Arrays.copyOf(bytes, limit);
		}

		// Uppercasing comes last, so callers get digits and A-F only, e.g. "0A1F...".
		return new String(bytes, "UTF-8").toUpperCase(Locale.US);
	}

	/**
	 * Detects if the app of the supplied context is debuggable.
	 *
	 * @param context
	 * @return
	 */
	public static boolean isDebuggableApp(@NonNull Context context) {

		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Obtains the device's countries for the current active language. If the API level is >= 24 then
	 * the scope is broadened and details about all languages set in the device are returned.
	 *
	 * @return a list of country codes
	 */
	@NonNull
	public static List<String> getDeviceCountries() {

		String primary = Locale.getDefault().getCountry();
		List<String> countries = new ArrayList<>();
		countries.add(primary);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			LocaleList locales = LocaleList.getDefault();
			final int size = locales.size();

			for (int i = 0; i < size; i++) {
				Locale locale = locales.get(i);

				if (locale != null) {
					String secondary = locale.getCountry();
					// The primary country is always first. Later locales with the same country are
					// skipped, but duplicates among the other locales are kept. With locales
					// en_US, de_DE and fr_FR this gives [US, DE, FR].
					if (!primary.equals(secondary)) {
						countries.add(secondary);
					}
				}
			}
		}


		return countries;
	}

	/**
	 * Builds a user agent string compatible to the one used by the SDK.
	 *
	 * @param context
	 * @return
	 */
	public static String buildSdkUserAgent(@NonNull Context context) {

		String applicationName = AdUtils.getAppLabel(context);

		if (TextUtils.isEmpty(applicationName)) {
			applicationName = "Unknown";
		}

		String applicationPackageCode = context.getPackageName();
		String applicationVersion = "Unknown";

		try {
			applicationVersion = context.getPackageManager().getPackageInfo(applicationPackageCode, 0).versionName;
		} catch (Exception e) {
			// nothing to do here
		}

		// The result follows the form name/version (package) Android/release SDK/vversion
		// (countries). A missing label or version name becomes "Unknown".
		return String.format(Locale.US, "%1$s/%2$s (%3$s) Android/%4$s SDK/v%5$s (%6$s)", applicationName, applicationVersion, applicationPackageCode,
				AdUtils.getOsVersion(), "3.8.2", AdUtils.getCountriesString());
	}

	/**
	 * Returns the string representation to the OS version (e.g. 9.0)
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Builds a comma separated string with the device's country codes.
	 *
	 * @return
	 */
	public static String getCountriesString() {

		StringBuilder sb = new StringBuilder();

		List<String> deviceCountries = getDeviceCountries();
		int countriesCount = deviceCountries.size();
		int currentIndex = 0;
		for (String country : deviceCountries) {
			currentIndex++;
			sb.append(country);
			// The separator goes only between items, giving "US, DE, FR" with no trailing comma.
			// An empty list gives "".
			if (currentIndex < countriesCount) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	/**
	 * Obtains the type of network connection that is currently available. This is an expensive operation so do not use excessively.
	 *
	 * @param context
	 * @return a value between -1 and 2. Can be one of the following:
	 *         <br/>-1: connection info not available or connection unknown
	 *         <br/>0:no connectivity
	 *         <br/>1: WiFi
	 *         <br/>2: Cellular data
	 */
	public static int getConnectionType(@NonNull Context context) {

		int type = -1;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			// context is valid, no active connection unless detected below
			type = 0;

			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

			if (connected) {

				// From API 23 the transport of the active network decides the type. If that
				// network or its capabilities cannot be read, the result stays 0 even though a
				// connection was reported.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					Network activeNetwork = cm.getActiveNetwork();

					if (activeNetwork != null) {
						NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);

						if (networkCapabilities != null) {

							if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
								type = 1;
							} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
								type = 2;
							} else {
								// unknown connection type
								type = -1;
							}

						}
					}

				} else {
					// SDK API level previous to Marshmallow

					// we must estimate the connection type
					int ct = activeNetworkInfo.getType();

					switch (ct) {
					// TYPE_MOBILE has no body and falls through, so both mobile types map to 2.
					case ConnectivityManager.TYPE_MOBILE:

						case ConnectivityManager.TYPE_MOBILE_DUN:
							type = 2;
							break;
						case ConnectivityManager.TYPE_WIFI:
							type = 1;
							break;

						default:
							// unknown connection type
							type = -1;

					}


				}
			}

		}

		return type;
	}

	/**
	 * Detects if the notification alerts is enabled in the current app and whether providing alerts is allowed or not. The information returned
	 * depends on both the resources and the SDK config.
	 *
	 * @return <code>true</code> if notifications are allowed based on the SDK config and resources
	 */
	public static boolean areNotificationsEnabled(@Nullable Context context) {

		// no context, notifications are considered enabled
		if (context == null) return true;

		// first check for the resources
		boolean success = true;
		// A resource value overrides the SDK config entirely. Setting verve_sdk_mute_notifications
		// to true disables notifications whatever the config says.
		if (AdUtils.hasBooleanResource(context, "verve_sdk_mute_notifications")) {
			// we have config value so we return it
			success = !AdUtils.getBooleanResource(context, "verve_sdk_mute_notifications", false);
		} else {
			// there's no value in the resources, try obtaining for the SDK config
			ConfigSet config = SdkReflector.createAdConfig();
			success = config.getNotificationSettings().areNotificationsEnabled();
		}

		return success;
	}

	/**
	 * Detects if the location permission request should be set to default. This can be set from the manifest resources.
	 *
	 * @return <code>true</code> if location permission should be asked by default, or <code>false</code> otherwise
	 */
	public static boolean isLocationRequestDefault(@Nullable Context context) {

		// no context, we don't really know
		if (context == null) return true;

		boolean requestDefaultPermission = true;

		// by default we will ask for location permission, so we only look for when this setting is explicitly set
		if (AdUtils.hasBooleanResource(context, "verve_sdk_default_location_permission_request")) {

			requestDefaultPermission = AdUtils.getBooleanResource(context, "verve_sdk_default_location_permission_request", true);

		}

		return requestDefaultPermission;
	}

	/**
	 * Detects if the storage permission request should be set to default. This can be set from the manifest resources.
	 *
	 * @return <code>true</code> if storage permission should be asked by default, or <code>false</code> otherwise
	 */
	public static boolean isStorageRequestDefault(@Nullable Context context) {

		// no context, we don't really know
		if (context == null) return true;

		boolean requestDefaultPermission = true;

		// by default we will ask for storage permission, so we only look for when this setting is explicitly set
		if (AdUtils.hasBooleanResource(context, "verve_sdk_default_storage_permission_request")) {

			requestDefaultPermission = AdUtils.getBooleanResource(context, "verve_sdk_default_storage_permission_request", true);

		}

		return requestDefaultPermission;
	}

	public static void runOnMainThread(Runnable runnable) {

		(new Handler(Looper.getMainLooper())).post(runnable);

	}

	/**
	 * Detects if the user is due a config call refresh.
	 *
	 * @param context the context to use
	 * @param config  the config set to test
	 * @return <code>true</code> if config call refresh is needed, or <code>false</code> otherwise
	 */
	public static boolean isRefreshDue(@NonNull Context context, @NonNull ConfigSet config) {

		boolean isDue = false;

		// we probe the config call and see if it's due
		PrefsStore store = SdkReflector.createSdkInstance(context);

		// Without a preference store or stored settings, the answer is false, so no refresh is
		// triggered.
		if (store != null) {
			// the preference store is valid

			ConfigurationRequestSettings settings = store.getConfigurationRequestSettings(context);

			if (settings != null) {

				long lastCallDate = settings.getLastConfigCall();

				// A stored time of 0 means no config call was ever recorded, so a refresh is due.
				// Otherwise it is due once the last call plus the interval lies in the past: last
				// call 1000, interval 500 and now 1600 gives due.
				if (lastCallDate == 0 || (lastCallDate + config.getRefreshSettings().getRefreshInterval() < System.currentTimeMillis())) {
					isDue = true;
				}
			}
		}

		return isDue;
	}

	/**
	 * Enum that describes the cellular network type.
	 */
	public enum NetworkType {

		// @formatter:off
		GSM("GSM"),
		GPRS("GPRS"),
		IDEN("iDEN"),
		RTTX1("1xRTT"),
		CDMA("CDMA"),
		TD_SCDMA("TD_SCDMA"),
		EDGE("EDGE"),
		UMTS("UMTS"),
		EVDO_0("EVDO revision 0"),
		EVDO_A("EVDO revision A"),
		EVDO_B("EVDO revision B"),
		HSPA("HSPA"),
		HSDPA("HSDPA"),
		HSPAP("HSPAP"),
		HSUPA("HSUPA"),
		EHRPD("eHRPD"),
		LTE("LTE"),
		UNKNOWN("Unknown Connection");
		// @formatter:on

		private final String label;

		NetworkType(String label) {
			this.label = label;
		}

		/**
		 * Obtains the value of the network type.
		 *
		 * @return
		 */
		public String getLabel() {
			return label;
		}
	}

	/**
	 * Reads the network type of the mobile connection.
	 *
	 * @param context
	 * @return
	 */
	@SuppressLint("SwitchIntDef")
	public static NetworkType getCellularNetworkType(@NonNull Context context) {

		NetworkType cellularNetworkType;

		// create the result object
		cellularNetworkType = NetworkType.UNKNOWN;

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			// can detect properly

			// get data network type
			int networkType = telephonyManager.getNetworkType();

			// detect cellular technology
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				cellularNetworkType = NetworkType.RTTX1;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				cellularNetworkType = NetworkType.CDMA;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				cellularNetworkType = NetworkType.EDGE;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				cellularNetworkType = NetworkType.EVDO_0;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				cellularNetworkType = NetworkType.EVDO_A;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				cellularNetworkType = NetworkType.EVDO_B;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				cellularNetworkType = NetworkType.GPRS;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				cellularNetworkType = NetworkType.HSDPA;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				cellularNetworkType = NetworkType.HSPA;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				cellularNetworkType = NetworkType.HSPAP;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				cellularNetworkType = NetworkType.HSUPA;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				cellularNetworkType = NetworkType.LTE;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				cellularNetworkType = NetworkType.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				cellularNetworkType = NetworkType.IDEN;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				cellularNetworkType = NetworkType.EHRPD;
				break;

			// The raw values 16 and 17 are matched directly, so these cases compile and run
			// regardless of which constants the TelephonyManager on hand defines.
			case 16:
				// handle NETWORK_TYPE_GSM for devices that don't have Telephony.NETWORK_TYPE_GSM
				cellularNetworkType = NetworkType.GSM;
				break;

			case 17:
				// handle NETWORK_TYPE_TD_SCDMA for devices that don't have Telephony.NETWORK_TYPE_TD_SCDMA
				cellularNetworkType = NetworkType.TD_SCDMA;
				break;

			// Any value not listed above, including new network types, maps to UNKNOWN.
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				cellularNetworkType = NetworkType.UNKNOWN;
				break;
			}

		}

		return cellularNetworkType;
	}

	/**
	 * Detects if one of the strings in the filter list would match the target string. The comparison to the filter items is
	 * case-insensitive.
	 *
	 * @param filters list of strings to filter case insensitively
	 * @param target  the target string to test for match in the filter
	 * @return true if the target would equal any of the filters case insensitively, or false if not
	 */
	public static boolean listContainsIgnoreCase(@NonNull List<String> filters, @NonNull String target) {

		for (String aFilter : filters) {
			// The target is compared to each filter in turn, so null entries in the list just fail
			// to match.
			if (target.equalsIgnoreCase(aFilter)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inflates a test keyword warning view and returns it.
	 *
	 * @param context
	 * @return
	 */
	public static View createTestKeywordView(@NonNull Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);

		View testKeywordView = inflater.inflate(R.layout.test_keyword_warning_layout, null);
		testKeywordView.setId(R.id.verve_test_keyword_view);

		return testKeywordView;
	}

	/**
	 * URL-encodes the supplied string. If the string is empty it is returned as is; on encoding errors an empty string is returned.
	 *
	 * @param value
	 * @return
	 */
	@NonNull
	public static String urlEncode(@NonNull String value) {

		if (TextUtils.isEmpty(value)) return value;

		try {
			final byte[] bytes = value.getBytes("UTF-8");

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length);

			boolean changed = false;

			for (byte b : bytes) {

				int currentChar = b;

				// Java bytes are signed, so UTF-8 bytes of 0x80 and above arrive negative. Adding
				// 256 maps them back to 128-255 before the hex split.
				if (currentChar < 0) currentChar += 256;

				if (isUnreservedChar(currentChar)) {
					buffer.write(currentChar);
				} else {

					// Each byte outside the unreserved set becomes %XY with uppercase hex. A space
					// becomes "%20", and a character encoded as the two UTF-8 bytes C3 A9 becomes
					// "%C3%A9".
					buffer.write('%');

					char hex1 = Character.toUpperCase(Character.forDigit(
							(currentChar >> 4) & 0xF, 16));
					char hex2 = Character.toUpperCase(Character.forDigit(
							currentChar & 0xF, 16));

					buffer.write(hex1);
					buffer.write(hex2);

					changed = true;
				}
			}

			// When no byte needed escaping, the original instance is returned. Any encoding
			// failure returns an empty string instead of throwing.
			if (changed) return new String(buffer.toByteArray(), "UTF-8");
			else return value;

		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Only ASCII letters, digits and - . _ ~ pass through; everything else, including '+', '/' and
	 * ' ', is percent-encoded.
	 */
	private static boolean isUnreservedChar(int c) {
		return isAlpha(c) || isDigit(c) ||

				// unreserved URL characters
				'-' == c || '.' == c || '_' == c || '~' == c;
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isAlpha(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	public static boolean isAndroid10OrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * From Android 10 on, a picture is stored in a folder the user picks through
	 * RequestPermissionActivity instead of under the storage permission.
	 */
	public static boolean canUsePermissionActivity() {
		return isAndroid10OrAbove();
	}

	public static boolean isAndroidNOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isDarkMode(@NonNull Context context) {
		if (isAndroid10OrAbove()) {
			try {
				int nightModeFlags =
						context.getResources().getConfiguration().uiMode &
								Configuration.UI_MODE_NIGHT_MASK;

				// Only an explicit night mode counts; undefined and day modes, older APIs and any
				// failure all report false.
				switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_YES:
					return true;

				default:
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Nullable
	public static String appendPrivacyParam(@NonNull Context context, @Nullable String url) {

		Uri.Builder uriBuilder = null;

		if (url != null) {

			// check if the privacy parameter is enabled
			boolean gdpr = false;
			PrefsStore prefsStore = SdkReflector.createSdkInstance(context);
			if (prefsStore != null) {
				gdpr = prefsStore.getPrivacySettings(context).isPrivacyParamEnabled();
			}

			if (gdpr) {
				String iabPrivacyString = getIabPrivacyString(context);

				Uri uriFromString = null;

				try {
					uriFromString = Uri.parse(url);
				} catch (Throwable t) {
				}

				if (uriFromString != null) {
					// create new URL string with the privacy parameter
					uriBuilder = uriFromString.buildUpon();
					// If the privacy string is empty, the parameter is still appended with an
					// empty value.
					uriBuilder.appendQueryParameter("usprivacy", iabPrivacyString);
				}

			}
		}

		// The URL comes back unchanged when it is null, when the privacy parameter is disabled, or
		// when it cannot be parsed.
		return uriBuilder != null ? uriBuilder.build().toString() : url;
	}

	public static void addPrivacyParam(@NonNull Context context, @NonNull Uri.Builder uriBuilder) {

		boolean gdpr = false;
		PrefsStore prefsStore = SdkReflector.createSdkInstance(context);
		if (prefsStore != null) {
			gdpr = prefsStore.getPrivacySettings(context).isPrivacyParamEnabled();
		}

		if (gdpr) {
			uriBuilder.appendQueryParameter("usprivacy", getIabPrivacyString(context));
		}
	}

	@NonNull
	public static String getIabPrivacyString(@NonNull Context context) {
		String iabPrivacyString = VerveAdSDK.getIABUSPrivacyString(context);
		// Callers always get a non-null, trimmed string. A missing value becomes "".
		return iabPrivacyString == null ? "" : iabPrivacyString.trim();
	}

	public static boolean isPrivacyOptedOut(@Nullable Context context) {
		if (context == null) return false;

		String usPrivacyString = getIabPrivacyString(context);
		if (TextUtils.isEmpty(usPrivacyString)) return false;
		if (usPrivacyString.length() < 3) return false;
		// The third character of the privacy string decides the opt-out, in either case. "1NYN" is
		// opted out, while "1YNN" is not. Strings shorter than three characters are never treated
		// as opted out.
		return usPrivacyString.toUpperCase().charAt(2) == 'Y';
	}

	/**
	 * The ad request says "secure" (sc=x) when the app may not use cleartext traffic, so the
	 * server answers with https creatives only.
	 */
	public static boolean isSecureConnection() {
		return !isCleartextAllowed();
	}

	/**
	 * The device IP goes with an ad request unless the user opted out in the US privacy string.
	 */
	public static boolean isDeviceIpAllowed(@NonNull Context context) {
		return !isPrivacyOptedOut(context);
	}

	public static void runInBackground(@NonNull Runnable runnable) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	/**
	 * The URL as text to show inside an HTML page.
	 */
	public static String toDisplayUrl(@NonNull String url) {
		return TextUtils.htmlEncode(url);
	}

	public static boolean isHardwareAccelerated(Activity context) {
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
			return ((info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0);
		} catch (PackageManager.NameNotFoundException exc) {
			return false;
		}
	}

	/**
	 * Gives a URL without scheme one, "http://" where cleartext traffic is allowed, else
	 * "https://"; empty text stays as it is.
	 */
	@Nullable
	public static String normalizeUrl(@Nullable String url) {
		if (!TextUtils.isEmpty(url)) {
			String lower = url.toLowerCase(Locale.US);
			if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
				url = (isCleartextAllowed() ? "http://" : "https://") + url;
			}
		}
		return url;
	}

	/**
	 * Tells whether the device is in the US or one of its territories: by the country of the
	 * mobile network, else of the SIM, else of the default locale.
	 */
	public static boolean isUsTerritory(@Nullable Context context) {
		String country = null;
		if (context != null) {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				country = telephony.getNetworkCountryIso();
				if (TextUtils.isEmpty(country)) {
					country = telephony.getSimCountryIso();
				}
			}
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return Arrays.asList("US", "VI", "PR", "UM", "AS", "GU", "MP").contains(country.toUpperCase(Locale.US));
	}

	/**
	 * Reads the value a preferences file of the given name holds under that same name, with the
	 * SDK context.
	 *
	 * @return the stored value, or null when there is no SDK context or no value
	 */
	@Nullable
	public static String loadValue(@NonNull String preferencesName) {
		Context context = getSdkContext();
		return context != null ? loadValueFromContext(context, preferencesName) : null;
	}

	/**
	 * Reads the value a preferences file of the given name holds under that same name.
	 *
	 * @return the stored value, or null when there is none
	 */
	@Nullable
	public static String loadValueFromContext(@NonNull Context context, @NonNull String preferencesName) {
		try {
			return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString(preferencesName, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The endpoint with the parameters that name the sender: platform, OS version, SDK version and
	 * the app's package.
	 *
	 * @return the URL, or null without an endpoint
	 */
	@Nullable
	public static String buildUrl(@NonNull Context context, @Nullable String endpoint) {
		if (isBlank(endpoint)) {
			return null;
		}
		return Uri.parse(endpoint).buildUpon()
				.appendQueryParameter("platform", "android")
				.appendQueryParameter("osVersion", Build.VERSION.RELEASE)
				.appendQueryParameter("sdkVersion", VerveAdSDK.sdkVersion())
				.appendQueryParameter("bundleID", context.getPackageName())
				.build().toString();
	}

	/**
	 * @return the advertising id the SDK last read, "N/A" when it has none
	 */
	@NonNull
	public static String getDeviceId() {
		Context context = getSdkContext();
		String id = context != null ? com.garrotor.advert.AdInfoLoader.getAdInfo(context).advertisingId : null;
		return isBlank(id) ? "N/A" : id;
	}

	/**
	 * Tells whether a data job waits to run: a next run time is stored for one of the ad jobs and
	 * has come.
	 */
	public static boolean isJobPending(@NonNull Context context) {
		PrefsStore store = SdkReflector.createSdkInstance(context);
		if (store != null) {
			PayloadManagerSettings settings = store.getPayloadManagerSettings(context);
			if (settings != null) {
				long now = System.currentTimeMillis();
				for (Integer jobId : AdJobScheduler.getAdJobIds()) {
					long next = settings.getNextEventTime(jobId);
					if (next > 0 && next <= now) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads a string from the app's manifest meta-data.
	 *
	 * @return the value, or null when the app declares none under the name
	 */
	@Nullable
	public static String readMetaString(@NonNull Context context, @NonNull String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.getString(name) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The SDK version check asks a fixed outside address, so it runs only when the app turns it on
	 * with the boolean manifest meta-data verve_sdk_version_check.
	 */
	public static boolean shouldCheckVersion(@NonNull Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null && metaData.getBoolean("verve_sdk_version_check", false);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Shows the message on screen for a while, on the main thread.
	 */
	public static void showMessage(@NonNull final Context context, final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Jobs go to the JobScheduler from Lollipop on, unless the config turns it off; otherwise
	 * alarms are used.
	 */
	public static boolean useJobScheduler(@NonNull Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdkReflector.createAdConfig().getBuffer().isJobSchedulerEnabled();
	}

	/**
	 * Mute mode: the config allows neither the JobScheduler nor alarms, so jobs run from an
	 * in-process timer.
	 */
	public static boolean isMuteMode(@NonNull Context context, @NonNull ConfigSet config) {
		SuppDataConfig buffer = config.getBuffer();
		return !buffer.isAlarmManagerEnabled() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && buffer.isJobSchedulerEnabled());
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * The device is muted when its ringer is silent or on vibrate.
	 */
	public static boolean isMuted(@NonNull Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}
}
