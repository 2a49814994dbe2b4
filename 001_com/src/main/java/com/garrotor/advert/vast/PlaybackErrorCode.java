package com.garrotor.advert.vast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Playback error codes from com.google.android.exoplayer2.ExoPlaybackException. VAST error code: 900.
 *
 * In Video ads metadata/streaming buffering at prepare time,
 * Vast Starting error codes (401-405) can be returned as
 * playback error codes.
 */
class PlaybackErrorCode extends VastError {

    /**
     * The mapped code is assigned after the base constructor, so it is the value left in
     * errorCode.
     */
    PlaybackErrorCode(ExoPlaybackException e) {
        super(900);

        errorCode = mapErrorCode(e);
    }

    private int mapErrorCode(ExoPlaybackException exception) {
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                IOException e = exception.getSourceException();
                // Timeouts are checked before the HTTP case; any other source error falls back to
                // 405.
                if (e instanceof SocketTimeoutException) {
                    // Socket has reached timeout (usually).
                    return 402;
                } else if (e instanceof HttpDataSource.HttpDataSourceException) {
                    // HTTP/HTTPS Media resource can't be retrieved (usually).
                    return 401;
                }
                return 405;

            // Renderer, unexpected and unlisted types all map to 405.
            case ExoPlaybackException.TYPE_RENDERER:
            case ExoPlaybackException.TYPE_UNEXPECTED:
                break;
        }

        return 405;
    }
}
