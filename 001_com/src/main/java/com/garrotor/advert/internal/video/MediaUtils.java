package com.garrotor.advert.internal.video;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaUtils
{
  /**
   * Remove the audio focus listeners of inline HTML5 videos
   */
  public static void removeInlineVideoFocus(Context context)
  {
    removeAudioFocusListeners(context, "android.webkit.HTML5VideoInline");
  }

  /**
   * Remove the audio focus listeners of fullscreen HTML5 videos
   */
  public static void removeFullScreenVideoFocus(Context context)
  {
    removeAudioFocusListeners(context, "android.webkit.HTML5VideoFullScreen");
  }

  /**
   * Through reflection, remove the AudioManager's audio focus listeners whose class has the given name.
   *
   * @param context used to get the AudioManager
   * @param classname the class name of the listeners to remove
   */
  public static void removeAudioFocusListeners(Context context, String classname)
  {
    try {
      // Private AudioManager field read by name; where it is absent, the catch below swallows the
      // failure and nothing is removed.
      Field field = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
      field.setAccessible(true);

      AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

      HashMap hashMap = (HashMap)field.get(am);

      if (hashMap != null) 
      {
        // Removal goes through the iterator so the map can change during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry> i = hashMap.entrySet().iterator();
        while (i.hasNext()) 
        {
          Object target = i.next().getValue();
          // Exact class-name match: subclasses and null values are kept.
          if (target == null || !target.getClass().getName().equals(classname)) {
            continue;
          }
          i.remove();
        }
      }
    } catch (Throwable t) {
    }
  }


/**
 * Through reflection, replace the view's listener info with a new, empty instance.
 *
 * @param view The view whose listeners are cleared
 */
public static void resetListenerInfo(View view)
{
  // Left null until obtained, so the finally block restores only what was reached.
  Class<?> listenerinfoclass = null;
  Field field = null;
  Constructor<?> setter = null;

  try {
    field = View.class.getDeclaredField("mListenerInfo");
    field.setAccessible(true);

    // Get the listener info class
    listenerinfoclass = Class.forName("android.view.View$" + "ListenerInfo");
    // Needs the no-argument constructor of the nested class; its absence lands in the catch and
    // the view is left as is.
    setter = listenerinfoclass.getDeclaredConstructor();
    setter.setAccessible(true);

    if (listenerinfoclass != null) {
      field.set(view, setter.newInstance());
    }
  } catch (Throwable e) {
    //The reflection failed, continue
  } finally {
    // Accessibility is reset even when a later reflection step failed.
    if (field != null) {
      field.setAccessible(false);
    }
    if (setter != null) {
      setter.setAccessible(false);
    }
  }
}
}
