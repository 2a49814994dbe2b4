/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * A playback failure, by where it came from: the media source (loading), the renderer (decoding)
 * or anything else.
 */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    /**
     * @throws IllegalStateException if the type is not TYPE_SOURCE
     */
    public IOException getSourceException() {
        if (type != TYPE_SOURCE) {
            throw new IllegalStateException();
        }
        return (IOException) getCause();
    }
}
