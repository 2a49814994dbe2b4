package com.garrotor.advert.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Helper class to get the audio volume and monitor its changes. This class wraps the AudioManager system service.
 */
class VolumeMonitor {

	/**
	 * Helper class to get a proper error message along with the exception.
	 */
	static class VolumeException extends Exception {

		private final String message;

		VolumeException(String message) {
			super(message);

			this.message = buildMessage();
		}

		/**
		 * The builder is still empty at the check, so the result always equals getMessage(). A
		 * null message becomes "null".
		 */
		private String buildMessage() {
			String originalMessage = getMessage();
			StringBuilder builder = new StringBuilder();

			if (!TextUtils.isEmpty(builder.toString())) {
				builder.append(", ");
			}

			builder.append(originalMessage);

			return builder.toString();
		}

		String getErrorMessage() {
			return message;
		}

	}

	interface VolumeListener {
		/**
		 * Volume changed listener.
		 * @param streamType 	Stream type.
		 * @param fraction	 	The device volume as a fraction of the maximum stream volume.
		 */
		void onVolumeChanged(int streamType, float fraction);
	}

	/**
	 * Observes AudioManager volume changes.
	 */
	private static class VolumeObserver extends ContentObserver {
		private final AudioManager audioManager;
		private final int streamType;
		private final VolumeListener listener;

		private int lastVolume;

		VolumeObserver(@NonNull Handler handler, @NonNull AudioManager audioManager, int streamType,
					   @NonNull VolumeListener listener) {
			super(handler);

			this.audioManager = audioManager;
			this.streamType = streamType;
			this.listener = listener;

			// Seeded with the current volume, so the first onChange reports only a real change.
			lastVolume = this.audioManager.getStreamVolume(streamType);
		}

		@Override
		public void onChange(boolean selfChange) {
			int currentVolume = audioManager.getStreamVolume(streamType);

			// The observer fires for any Settings.System change; comparing against lastVolume
			// filters out unrelated settings.
			if (currentVolume != lastVolume) {
				lastVolume = currentVolume;

				listener.onVolumeChanged(streamType, computeVolumeFraction(audioManager, streamType, currentVolume));
			}
		}
	}

	private VolumeObserver observer;

	public VolumeMonitor() {}

	/**
	 * Register a volume listener.
	 * @param context 		Context.
	 * @param streamType	Stream type for volume changes to get notified while being active.
	 * @param callback 		Volume change callback.
	 */
	public void registerVolumeListener(Context context, int streamType, @NonNull VolumeListener callback) {
		// Unregister any previously registered listeners.
		unregisterVolumeListener(context);

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null) {
			// Bound to the main Looper, as the caller may be the page's bridge thread, which has
			// none. Callbacks arrive on the main thread.
			Handler volumeChangeHandler = new Handler(Looper.getMainLooper());

			// Create a new observer listening for changes on the associated stream.
			observer = new VolumeObserver(volumeChangeHandler, audioManager, streamType, callback);
			// true also delivers changes on URIs below Settings.System.CONTENT_URI.
			context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
		}
	}
	
	/**
	 * Does nothing when no observer is registered. Pass a context with the same ContentResolver
	 * that was used to register.
	 */
	public void unregisterVolumeListener(Context context) {
		// Only one volume observer is registered at once per VolumeMonitor.
		if (observer == null) {
			return;
		}

		context.getContentResolver().unregisterContentObserver(observer);

		// Remove any observers once their job is done.
		observer = null;
	}

	private static float computeVolumeFraction(@NonNull AudioManager audioManager, int streamType, int volume) {
		int maxVolume = audioManager.getStreamMaxVolume(streamType);

		// When the maximum is below 1, the raw volume is returned instead of a fraction.
		// Otherwise, volume 7 of max 15 gives about 0.467.
		if (maxVolume < 1) {
			return volume;
		}

		return (float) volume / maxVolume;
	}
	
	static float getVolumeFraction(Context context, int streamType) throws VolumeException {
		float volumeFraction;

		try {
			// A missing AudioManager fails with an exception here, which is rethrown as
			// VolumeException with the same message.
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			volumeFraction = computeVolumeFraction(audioManager, streamType, audioManager.getStreamVolume(streamType));
		} catch (Exception e) {
			throw new VolumeException(e.getMessage());
		}

		if (volumeFraction < 0) {
			// A negative volume indicates an invalid audio state.
			throw new VolumeException("Invalid volume received!");
		}

		return volumeFraction;
	}

}
