/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Measures download bandwidth. MediaPlayer measures its own, so nothing here takes part in
 * playback.
 */
public class DefaultBandwidthMeter {
}
