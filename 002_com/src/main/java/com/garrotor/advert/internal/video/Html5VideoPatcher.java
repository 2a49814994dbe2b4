/*
 * Uses reflection on the platform WebView's HTML5 video classes to make itself the prepared and
 * seek-complete listener of the current video view's media player. hookPlayer reads the video view
 * from the proxy's field and stores it in a weak reference, then reads the player from the video
 * view's field and registers both listeners. onPrepared passes the event on to the video view's
 * own onPrepared, so its handling still runs even though its listener was replaced. onSeekComplete
 * captures the video view's progress Timer, which stopTimer later cancels. Reflection failures are
 * swallowed, so where these classes are absent the hooks do nothing.
 */
package com.garrotor.advert.internal.video;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * Hooks the media player of the platform's HTML5VideoView through reflection.
 */
public class Html5VideoPatcher implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	
	/**
	 * Created lazily by getInstance and shared by every caller, so the stored view and timer
	 * references are shared too.
	 */
	private static Html5VideoPatcher instance;
	
	private Class<?> videoViewClass;
	/**
	 * Weak references keep the patcher from holding the platform video view or its timer alive;
	 * get() returns null once either is collected.
	 */
	private WeakReference<Object> videoViewRef = new WeakReference<Object>(null);
	private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);
	private Field timerField;
	
	private Html5VideoPatcher() {
		initReflection();
	}
	
	/**
	 * If the class or field is missing, videoViewClass and timerField stay null; later reflective
	 * uses then throw and are caught.
	 */
	private void initReflection() {
		try {
			videoViewClass = Class.forName("android.webkit.HTML5VideoView");
			timerField = videoViewClass.getDeclaredField("mTimer");
			timerField.setAccessible(true);
		}
		catch (Exception e) {}
	}
	
	public static Html5VideoPatcher getInstance() {
		if (instance == null) {
			instance = new Html5VideoPatcher();
		}
		return instance;
	}
	
	public void hookPlayer() {
		try {
			// With no current video view nothing is hooked, and the previously stored view
			// reference is kept.
			if (!findVideoViewProxy()) return;
			
			MediaPlayer player = getMediaPlayer();
			if (player == null) return;
			
			player.setOnPreparedListener(this);
			player.setOnSeekCompleteListener(this);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		Object player = videoViewRef.get();
		if (player == null) return;
		
		try {
			// Call HTML5VideoView.onPrepared(MediaPlayer)
			Method onPrepared = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
			onPrepared.invoke(player, mp);
		}
		catch (Exception e) {}
	}
	
	public void stopTimer() {
		Timer timer = timerRef.get();		
		if (timer != null) {
			// Stop transmitting progress
			timer.cancel();
			timer.purge();
			// Reset so a second stopTimer call finds no timer and does nothing.
			timerRef = new WeakReference<Timer>(null);
		}
	}
	
	private void syncTimer() {	
		try {
			// Sync timer reference from the static mTimer field
			Timer timer = (Timer)timerField.get(null);
			// A null field leaves the earlier timer reference in place rather than clearing it.
			if (timer != null) {
				timerRef = new WeakReference<Timer>(timer);
			}
		}
		catch (Exception e) {}
	}
	
	private boolean findVideoViewProxy() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		
		Class<?> proxyClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
		
		// Find mHTML5VideoView field (instance of HTML5VideoView)
		Field videoViewField = proxyClass.getDeclaredField("mHTML5VideoView");
		videoViewField.setAccessible(true);
		
		Object videoView = videoViewField.get(null);
		if (videoView == null) {
			return false;
		}
		
		this.videoViewRef = new WeakReference<Object>(videoView);
		
		return true;
	}
	
	private MediaPlayer getMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

		// Find field with instance of MediaPlayer
		Field player = videoViewClass.getDeclaredField("mPlayer");
		player.setAccessible(true);
		
		Object mediaPlayer = player.get(null);
		if (mediaPlayer != null && mediaPlayer instanceof MediaPlayer) {
			return (MediaPlayer)mediaPlayer;
		}
		
		return null;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
		syncTimer();
	}
}
