/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public final class C {
    /**
     * A time or duration that is not known.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
