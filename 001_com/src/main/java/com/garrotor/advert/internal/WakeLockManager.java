/*
 * Singleton that starts services and may hold a partial wake lock while they start. startService
 * parses a job ID from the intent action, asks the config whether that job wants a wake lock, and
 * stores the new lock's ID in an intent extra. The started service reads it back with
 * getWakeLockId and can free the lock with releaseWakeLock. Locks live in a static SparseArray
 * keyed by positive IDs, and every access synchronizes on it. ID 0 means no lock. Holders that
 * time out remove themselves through unregisterWakeLock.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.permissions.PermissionUtils;

public class WakeLockManager {
	
	/**
	 * The map from ID to holder, shared by all threads; it also serves as the lock for ID
	 * allocation.
	 */
	private final static SparseArray<WakeLockHolder> wakeLocks = new SparseArray<>();
	
	private static int nextWakeLockId = 1;
	private static volatile WakeLockManager instance = null;
	/**
	 * The result of the first check is cached and reused for every later context.
	 */
	private static Boolean hasPermission;
	
	private static final String EXTRA_WAKE_LOCK_ID = "WakeLockManager.wakelockid";
	
	public static WakeLockManager getInstance() {
		if (instance == null) {
			synchronized (WakeLockManager.class) {
				if (instance == null) {
					instance = new WakeLockManager();
				}
			}
		}
		
		return instance;
	}
	
	private WakeLockManager() {
		
	}
	
	public boolean startService(@NonNull Context context, Intent intent) {
		int wakeLockId = -1;
		String action = intent.getAction();
		boolean useAcquireWakeLock = false;
		
		if (hasWakeLockPermission(context)
			&& !TextUtils.isEmpty(action)) {
			// The action must encode a job ID that AdJobScheduler.parseJobId understands; other
			// IDs get no wake lock.
			int jobId = AdJobScheduler.parseJobId(action);
			
			useAcquireWakeLock = isFeatureEnabled(jobId, SdkReflector.createAdConfig());
		}
		
		if (useAcquireWakeLock) {
			synchronized (wakeLocks) {
				// acquireWakeLock may return 0, and the extra is then 0, which getWakeLockId
				// treats as no lock.
				wakeLockId = acquireWakeLock(context, action);
				intent.putExtra(EXTRA_WAKE_LOCK_ID, wakeLockId);
				
				return startServiceWithId(context, intent, wakeLockId);
			}
		}
		else {
			return startServiceWithId(context, intent, 0);
		}
	}
	
	private boolean startServiceWithId(Context context, @NonNull Intent intent, int wakeLockId) {
		boolean startedService = ServiceUtils.startServiceSigned(context, getClass().getCanonicalName(), intent);

		if (!startedService) {
			// Only real IDs are released; 0 has no holder.
			if (wakeLockId > 0) {
				// The service did not start, so release its wake lock.
				releaseWakeLock(wakeLockId);
			}

			return false;
		}
		
		return true;
	}
	
	public int acquireWakeLock(Context context, String tag) {
		if (!hasWakeLockPermission(context)
			|| AdUtils.isTrackingRestricted(context)) {
			return 0;
		}
		
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (powerManager == null) {
			return 0;
		}

		boolean isScreenOn;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			isScreenOn = powerManager.isInteractive();
		} else {
			//Deprecated.
			isScreenOn = powerManager.isScreenOn();
		}

		boolean isPowerSaveMode = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			isPowerSaveMode = powerManager.isPowerSaveMode();
		}
		if (isPowerSaveMode || isScreenOn) {
			return 0;
		}
		
		int wakeLockId;
		
		synchronized (wakeLocks) {
			// Create a unique wake lock and make sure to keep a unique ID.
			wakeLockId = nextWakeLockId;
			nextWakeLockId++;
			
			// After Integer.MAX_VALUE the increment overflows to a negative number, so the counter
			// restarts at 1 and IDs stay positive.
			if (nextWakeLockId <= 0) {
				nextWakeLockId = 1;
			}
			
			if (!TextUtils.isEmpty(tag)) {
				try {
					// The tag becomes the Base64 text of its UTF-8 bytes; an empty or null tag
					// becomes "NULL".
					tag = new String(Base64.encode(tag.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				}
				catch (Exception e) {
					// Keep the tag as it is if encoding fails.
				}
			}
			else {
				tag = "NULL";
			}
			
			WakeLockHolder wakeLock = WakeLockHolder.create(context, tag);
			
			if (wakeLock == null) {
				// The ID has already been used up, so a failed creation leaves a gap in the IDs.
				return 0;
			}
			
			wakeLocks.put(wakeLockId, wakeLock);
		}
		
		return wakeLockId;
	}
	
	public boolean releaseWakeLock(int wakeLockId) {
		if (wakeLockId == 0) {
			return false;
		}
		
		synchronized (wakeLocks) {
			WakeLockHolder wakeLockHolder = wakeLocks.get(wakeLockId);
			
			if (wakeLockHolder != null) {
				// The holder stops its timer before the lock is released, so the timeout cannot
				// remove it again.
				wakeLockHolder.release();
				wakeLocks.remove(wakeLockId);
				
				return true;
			}

			return false;
		}
	}
	
	boolean unregisterWakeLock(WakeLockHolder wakeLockHolder) {
		if (wakeLockHolder == null) {
			return false;
		}
		
		synchronized (wakeLocks) {
			// A linear search by identity, because the timeout path knows only the holder and not
			// its ID.
			for (int i = 0, n = wakeLocks.size(); i < n; i++) {
				if (wakeLockHolder == wakeLocks.valueAt(i)) {
					wakeLocks.remove(wakeLocks.keyAt(i));
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static int getWakeLockId(@Nullable Intent intent) {
		if (intent != null) {
			// A missing extra or a null intent gives 0, meaning no lock.
			return intent.getIntExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, 0);
		}
		else {
			return 0;
		}
	}

	private boolean hasWakeLockPermission(Context context) {
		if (hasPermission == null) {
			hasPermission = PermissionUtils.isPermissionDeclared(context, Manifest.permission.WAKE_LOCK);
		}

		return hasPermission;
	}

	private boolean isFeatureEnabled(int jobId, @NonNull ConfigSet config) {
		// Each job ID has its own config section; unknown IDs never get a wake lock.
		switch(jobId) {
			case 1001:
				return config.getGpsScheduler().isWakeLockEnabled();
			case 2000:
				return config.getProxyRequest().isWakeLockEnabled();
			case 2001:
				return config.getRequest().isWakeLockEnabled();
			case 2002:
				return config.getAudio().isWakeLockEnabled();
			case 2003:
				return config.getPlayer().isWakeLockEnabled();
			case 2004:
				return config.getTiming().isWakeLockEnabled();
			case 2005:
				return config.getAd().isWakeLockEnabled();
			case 2006:
				return config.getRetry().isWakeLockEnabled();
			case 2007:
				return config.getJob2007Config().isWakeLockEnabled();
			case 2008:
				return config.getBuffer().isWakeLockEnabled();
			case 2009:
				return config.getJob2009Config().isWakeLockEnabled();
			default:
				return false;
		}
	}
}
