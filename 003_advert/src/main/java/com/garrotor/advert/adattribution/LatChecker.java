/*
 * Works out the device's advertising ID and its limit-ad-tracking flag off the main thread, saves
 * them, and hands them to a listener. check starts a LatInfoTask on the thread-pool executor.
 * doInBackground asks DeviceIdUtils for the Google advertising info and, when that gives no usable
 * ID, falls back to an ID loaded or created from a separate private preferences file. Each result
 * is written to the "Settings.LatInfo" preferences before it is returned, so readLatInfo can later
 * return the last result at once, without starting a task.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.collector.DeviceInfo;

/**
 * Class used for checking LAT mode (Limit Ad Tracking).
 */
public class LatChecker
{
	/**
	 * Called from onPostExecute, so it runs on the main thread with the result of one check.
	 */
	public interface LatCheckerListener
	{
		void onLatInfoReceived(DeviceInfo info);
	}

	/**
	 * Not static, so doInBackground can call the enclosing instance's saveLatInfo; it holds the
	 * context and listener until the task ends.
	 */
	private class LatInfoTask extends AsyncTask<Void, Void, DeviceInfo>
	{
		private LatCheckerListener listener;
		private Context context;

		public LatInfoTask(Context context, LatCheckerListener listener)
		{
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected DeviceInfo doInBackground(Void... args)
		{
			DeviceIdUtils deviceIdUtils = new DeviceIdUtils();
			// The result may be null; both null and an empty ID send control to the fallback
			// branch below.
			AdvertisingIdClient.Info gInfo = deviceIdUtils.getGoogleAdvertisingIdInfo(context);
			DeviceInfo latInfo = new DeviceInfo();

			if(gInfo != null && !TextUtils.isEmpty(gInfo.getId()))
			{
				// We have a result from Google - use it
				latInfo.advertisingId = gInfo.getId();
				latInfo.limitAdTracking = gInfo.isLimitAdTrackingEnabled();
				// The provider value records which path produced the result: "gr" when Google
				// reports limit-ad-tracking on, "g" when it reports it off.
				latInfo.provider = latInfo.limitAdTracking ? "gr" : "g";
			}
			else
			{
				// Failed to retrieve google info or google ID is empty - fall back to verve ID
				latInfo.provider = "verve";

				// Without a usable Google ID, the flag from an info object is still kept; when
				// gInfo is null the flag stays at the value new DeviceInfo() gives it.
				if(gInfo != null)
					latInfo.limitAdTracking = gInfo.isLimitAdTrackingEnabled();

				SharedPreferences preferences = context.getSharedPreferences("verveapi",Context.MODE_PRIVATE);
				latInfo.advertisingId = deviceIdUtils.loadOrCreateVerveAdvertisingId(context, preferences);
			}

			// Saved on the background thread before returning, so the stored values match what the
			// listener receives.
			saveLatInfo(context, latInfo);
			return latInfo;
		}

		@Override
		protected void onPostExecute(DeviceInfo latInfo)
		{
			deliverResult(latInfo);
		}

		protected void deliverResult(DeviceInfo info)
		{
			// A null listener is allowed: the result is still saved, only not delivered.
			if(listener != null)
				listener.onLatInfoReceived(info);
		}
	}

	/**
	 * One preferences file is written by saveLatInfo and read by readLatInfo, so both must use
	 * these same keys.
	 */
	private static final String PREFS_NAME = "Settings.LatInfo";
	private static final String KEY_LAT_ENABLED = "LatEnabled";
	private static final String KEY_LAT_SOURCE = "LatSource";
	private static final String KEY_LAT_DEVICE_ID = "LatDeviceId";

	public void check(Context context, LatCheckerListener listener)
	{
		// Each call creates a new task, and the thread pool lets checks run in parallel, so with
		// overlapping checks whichever saves last is what readLatInfo returns.
		new LatInfoTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void saveLatInfo(Context context, DeviceInfo info)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_LAT_ENABLED, info.limitAdTracking);
		editor.putString(KEY_LAT_SOURCE, info.provider);
		editor.putString(KEY_LAT_DEVICE_ID, info.advertisingId);
		// apply() returns at once and writes to disk later, but the in-memory preferences change
		// right away, so readLatInfo in the same process sees the new values.
		editor.apply();
	}

	public static DeviceInfo readLatInfo(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		DeviceInfo info = new DeviceInfo();
		// Before any check has saved, these defaults give LAT off with an empty provider and an
		// empty ID.
		info.limitAdTracking = prefs.getBoolean(KEY_LAT_ENABLED, false);
		info.provider = prefs.getString(KEY_LAT_SOURCE, "");
		info.advertisingId = prefs.getString(KEY_LAT_DEVICE_ID, "");

		return info;
	}
}
