/*
 * Holds one partial wake lock, acquired on construction for up to 60 seconds, together with a
 * one-shot timer of the same length. When the timer fires it releases the lock and removes this
 * holder from WakeLockManager. Calling release() earlier stops the timer and frees the lock.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.garrotor.advert.RepeatingTask;

class WakeLockHolder {
	
	private static final int RELEASE_TIMEOUT = 60000; // in milliseconds
	
	private final PowerManager.WakeLock wakeLock;
	private final RepeatingTask timer;

	@Nullable
	static WakeLockHolder create(Context context, String tag) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (powerManager == null) {
			return null;
		}

		return new WakeLockHolder(powerManager, tag);
	}
	
	private WakeLockHolder(PowerManager powerManager, String tag) {
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// Not reference counted, so one release frees the lock however it was acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(RELEASE_TIMEOUT);
		timer = new RepeatingTask() {
			
			@Override
			public void onTick() {
				wakeLock.release();
				onTimeout();
			}
			
		};
		timer.startOnce(RELEASE_TIMEOUT);
	}
	
	public void release() {
		timer.stop();
		wakeLock.release();
	}
	
	private void onTimeout() {
		WakeLockManager.getInstance().unregisterWakeLock(this);
	}
}
