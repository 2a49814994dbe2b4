/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

/**
 * The structure of the media being played. MediaPlayer plays one file and exposes no timeline,
 * so the stand-in never reports one.
 */
public final class Timeline {
    private Timeline() {
    }
}
