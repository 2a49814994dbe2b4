/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

/**
 * A Player that plays prepared media sources; SimpleExoPlayer is the one the factory makes.
 */
public interface ExoPlayer extends Player {
}
