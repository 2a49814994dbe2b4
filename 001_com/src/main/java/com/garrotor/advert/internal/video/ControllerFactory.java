package com.garrotor.advert.internal.video;

import android.content.Context;
import android.os.Build;

public class ControllerFactory
{
  /**
   * Create a handler of the playback for a video or audio element in our view
   *
   * @param context The Android context responsible for executing the handler
   * @param host The activity host content which will be paused/resumed by this handler
   * @return the handler as requested
   */
  static PlaybackHandler createMediaHandler(Context context, ActivityHost host) {
    // All three factories split at KITKAT: KitKat and later get the native or activity variants,
    // older releases the legacy ones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
       return new ActivityPlaybackHandler(host);
    }

    return new ContentPlaybackHandler(host);
  }

  /**
   * Create a handler of the playback for a video or audio element in our view
   *
   * @param context The Android context responsible for executing the handler
   * @param client The chrome client view which will be paused/resumed by this handler
   * @return the handler as requested
   */
  static PlaybackHandler createVideoHandler(Context context, VideoChromeClient client) {
    // Same boundary as createVideoState, so a handler and state made for one client come from the
    // same branch.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return new LegacyVideoHandler(context, client);
    }

    return new NativeVideoController(client);
  }

  /**
   * Create a video state helper we can use to process video events
   *
   * @param client the web client to control
   * @return the state as requested
   */
  static VideoState createVideoState(VideoChromeClient client) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return new NativeVideoState(client);
    }

    return new LegacyVideoState(client);
  }
}
