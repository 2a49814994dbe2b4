/*
 * Lazily created singleton that reaches into the WebView's HTML5 video classes through reflection.
 * hookPlayer finds the current video view, reads its MediaPlayer and registers itself as the
 * prepared and seek-complete listener. onPrepared forwards to the view's own onPrepared, and
 * onSeekComplete captures the view's Timer so cancelTimer can stop it. Reflection failures are
 * swallowed throughout, so on platforms without these classes the player is left untouched. The
 * view and timer are held through weak references.
 */
package com.garrotor.advert.internal.video;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

public class Html5VideoHooker
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
{
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
   */
  private static volatile Html5VideoHooker instance = null;
  /**
   * Stays null when the class or field is missing; captureTimer's catch then absorbs the resulting
   * exception.
   */
  private Field filField;
  /**
   * Weak references keep the hooker from holding the video view or timer alive.
   */
  private WeakReference<Object> videoView = new WeakReference<Object>(null);
  private WeakReference<Timer> timer = new WeakReference<Timer>(null);
  private Class<?> videoClass;

  private void loadReflectionTargets() {
    try {
      videoClass = Class.forName("android.webkit.HTML5VideoView");
      filField = videoClass.getDeclaredField("mTimer");
      filField.setAccessible(true);
    } catch (Throwable t) {
      // The reflection targets are not available on this platform
    }
  }

  public static Html5VideoHooker getInstance() {
    if (instance == null) {
      synchronized (Html5VideoHooker.class) {
        if (instance == null) {
          instance = new Html5VideoHooker();
        }
      }
    }
    return instance;
  }

  private Html5VideoHooker() {
    loadReflectionTargets();
  }

  public void hookPlayer() {
    try {
      // The lookup throws when the proxy class is missing, and hookPlayer's catch absorbs it.
      if (!findVideoView()) {
        return;
      }

      MediaPlayer player = findMediaPlayer();

      if (player == null) {
        return;
      }

      // These calls replace the player's own listeners, which is why onPrepared forwards the event
      // to the view by reflection.
      player.setOnPreparedListener(this);
      player.setOnSeekCompleteListener(this);
    } catch (Throwable t) {
    }
  }

  public void onPrepared(MediaPlayer mp) {
    Object vv = this.videoView.get();
    if (vv == null) {
      return;
    }

    try {
      Method onPrepared = this.videoClass.getDeclaredMethod("onPrepared", new Class[] { MediaPlayer.class });
      onPrepared.invoke(vv, new Object[] { mp });
    } catch (Exception e) {
    }
  }

  public void cancelTimer() {
    // The reference is reset after cancelling, so a second call finds no timer and does nothing.
    Timer timer = this.timer.get();
    if (timer != null) {
      timer.cancel();
      timer.purge();
      this.timer = new WeakReference<Timer>(null);
    }
  }

  public void onSeekComplete(MediaPlayer mp) {
    captureTimer();
  }

  private void captureTimer() {
    try {
      Timer t = (Timer)this.filField.get(null);
      if (t != null)
        this.timer = new WeakReference<Timer>(t);
    } catch (Exception e) {
    }
  }

  private boolean findVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
    Field f = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer").getDeclaredField("mHTML5VideoView");
    f.setAccessible(true);
    Object view = f.get(null);
    if (view != null) {
      this.videoView = new WeakReference<Object>(view);
      return true;
    }
    return false;
  }

  private MediaPlayer findMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    Field f = this.videoClass.getDeclaredField("mPlayer");
    f.setAccessible(true);
    Object value = f.get(null);
    // The instanceof test also rejects null, so a missing player returns null instead of failing
    // the cast.
    if ((value instanceof MediaPlayer)) {
      return (MediaPlayer)value;
    }
    return null;
  }
}
