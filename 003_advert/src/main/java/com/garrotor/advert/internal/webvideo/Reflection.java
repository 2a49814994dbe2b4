/*
 * Edits private Android framework fields through reflection to drop references held on video
 * objects. clearAudioManager removes audio-focus listener entries whose value has a given class
 * name, and clearViewListenerInfo replaces a view's listener holder with a fresh empty one. Every
 * reflective failure, such as a field missing on a given Android version, is swallowed, and state
 * stays as it was up to the failing step.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Reflection {
    public static void clearAudioManagerInlineVideos(Context context) {
        clearAudioManager(context, "android.webkit.HTML5VideoInline");
    }

    public static void clearAudioManagerFullscreenVideos(Context context) {
        clearAudioManager(context, "android.webkit.HTML5VideoFullScreen");
    }

    /**
     * Entries are removed through the iterator, so the map is not changed behind the entry-set
     * walk, which would throw ConcurrentModificationException. Matching is by exact class name, so
     * subclasses with other names stay in the map.
     */
    public static void clearAudioManager(Context context, String typeName) {
        try {
            Field field = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
            field.setAccessible(true);

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            HashMap<?, ?> map = (HashMap<?, ?>) field.get(audioManager);

            if (map == null) {
                return;
            }

            for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
                Object value = ((Map.Entry<?, ?>) iter.next()).getValue();

                // Null values are skipped because their class cannot be read.
                if (value == null) {
                    continue;
                }

                if (value.getClass().getName().equals(typeName)) {
                    iter.remove();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Replacing the whole holder drops every listener set on the view at once. Accessibility is
     * reset in finally whether or not the swap succeeded.
     */
    public static void clearViewListenerInfo(View view) {
        Field field = null;
        Constructor<?> constructor = null;

        try {
            field = View.class.getDeclaredField("mListenerInfo");
            field.setAccessible(true);

            Class<?> listenInfoClass = Class.forName("android.view.View$ListenerInfo");
            constructor = listenInfoClass.getDeclaredConstructor();
            constructor.setAccessible(true);

            if (listenInfoClass != null) {
                field.set(view, constructor.newInstance());
            }
        } catch (Exception ignored) {

        } finally {
            if(field != null) {
                field.setAccessible(false);
            }
            if(constructor != null) {
                constructor.setAccessible(false);
            }
        }
    }
}
