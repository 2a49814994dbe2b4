/*
 * Static helpers that use reflection to strip listeners from platform video objects. The inline
 * and fullscreen variants each pass a fixed class name to removeAudioFocusListenersByClass, which
 * deletes matching entries from the AudioManager's private audio focus listener map.
 * clearListenerInfo swaps a view's listener holder for a new, empty one. Every failure is
 * swallowed, so where these fields are absent the calls have no effect.
 */
package com.garrotor.advert.internal.video;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class ReflectionUtils {
	
	@SuppressWarnings("rawtypes")
	public static void removeInlineVideoListeners(Context context) {
		removeAudioFocusListenersByClass(context, "android.webkit.HTML5VideoInline");
	}
	
	@SuppressWarnings("rawtypes")
	public static void removeFullscreenVideoListeners(Context context) {
		removeAudioFocusListenersByClass(context, "android.webkit.HTML5VideoFullScreen");
	}

	/**
	 * Removes audio focus listeners of the given class from the AudioManager's private listener map.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void removeAudioFocusListenersByClass(Context context, String className) {
		try {
			Field mAudioFocusIdListenerMapField = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
			mAudioFocusIdListenerMapField.setAccessible(true);
			
			// The map is read from the AudioManager returned for this context, so only that
			// manager's registrations are touched.
			HashMap mAudioFocusIdListenerMap = (HashMap) mAudioFocusIdListenerMapField.get((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
			if (mAudioFocusIdListenerMap != null) {
				Set<Entry> entries = mAudioFocusIdListenerMap.entrySet();
				Iterator it = entries.iterator();
				// Entries are removed through the iterator, which avoids a
				// ConcurrentModificationException while walking the map.
				while (it.hasNext()) {
					Entry entry = (Entry) it.next();
					Object object = entry.getValue();
					if (object == null) continue;
					String listenerClassName = object.getClass().getName();
					// An exact name match: listeners of subclasses or of other classes are kept.
					if (listenerClassName.equals(className)) {
						it.remove();
					}
				}
			}
		} catch (Exception e) {}
	}
	
	public static void clearListenerInfo(View view) {
		
		Field field = null;
		Constructor<?> constructor = null;
		
		try {
			field = View.class.getDeclaredField("mListenerInfo");
			field.setAccessible(true);
			
			Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
			constructor = listenerInfoClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			
			if (listenerInfoClass != null) {
		        // The new empty ListenerInfo drops every click, touch and other listener the view
		        // held.
		        field.set(view, constructor.newInstance());
		    }
		}
		catch (Exception e) {}
		finally {
			// Accessibility is turned off again whether or not the replacement succeeded.
			if (field != null) {
				field.setAccessible(false);
			}
			
			if (constructor != null) {
				constructor.setAccessible(false);
			}
		}
	}
}
