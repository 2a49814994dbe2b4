package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class AppBackgroundTracker {
  private List<BackgroundStateListener> listeners = new ArrayList<>();

  void notifyForeground(Activity activity) {
    for (BackgroundStateListener listener : listeners) {
      listener.onActivityResumed(activity);
    }
  }

  void notifyBackground() {
    for (BackgroundStateListener listener : listeners) {
      listener.cancelTask();
    }
  }

  /**
   * Background is reported only after the stateCode delay passed to startOnce. A resume before it
   * fires cancels the report. The listener is held weakly.
   */
  private static class BackgroundStateListener extends RepeatingTask {
    private boolean backgrounded;
    private WeakReference<AppBackgroundListener> listenerRef;
    private int stateCode;

    @Override
    public void onTick() {
      if (!backgrounded) {
        backgrounded = true;
        AppBackgroundListener listener = listenerRef.get();
        if (listener != null) {
          // A null activity signals background; a resume passes the resumed activity.
          listener.onAppBackgroundStateChanged(null);
        }
      }
    }

    private void onActivityResumed(Activity activity) {
      stop();
      if (backgrounded) {
        backgrounded = false;
        AppBackgroundListener listener = listenerRef.get();
        if (listener != null) {
          listener.onAppBackgroundStateChanged(activity);
        }
      }
    }

    void cancelTask() {
      stop();
      startOnce(stateCode);
    }
  }
}
