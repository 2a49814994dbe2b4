/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

/**
 * The tracks of the media. MediaPlayer picks its own tracks, so the stand-in never reports them.
 */
public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
