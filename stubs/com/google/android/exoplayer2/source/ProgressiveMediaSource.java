/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.10 API): that library is not served by
 * Maven Central, so this holds only what the SDK calls. Playback is handed on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * One media file read from start to end, with the request headers to read it with.
 */
public final class ProgressiveMediaSource {
    private final Uri uri;
    private final Map<String, String> headers;

    private ProgressiveMediaSource(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    public Uri getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            Map<String, String> headers = new HashMap<>();
            if (dataSourceFactory.getUserAgent() != null) {
                headers.put("User-Agent", dataSourceFactory.getUserAgent());
            }
            return new ProgressiveMediaSource(uri, headers);
        }
    }
}
