/*
 * Parses a single maximum bitrate, defaulting to 0, and the list of media types it applies to.
 */
package com.garrotor.advert.config;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the configuration for allowed maximum bitrate
 */
public class MaxBitrateConfig extends BaseConfig {

    private static final String[] DEFAULT_MEDIA_TYPES = new String[] { "video/mp4", "video/3gpp" };

    private List<String> mediaTypes;

    private int maxBitrate;

    MaxBitrateConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        maxBitrate = (int) JsonUtils.getDuration(json, "max_bitrate", 0, 1);
        mediaTypes = JsonUtils.getStringList(json, "supported_media_types",
                true, DEFAULT_MEDIA_TYPES);

        // A null list or one holding the word all falls back to the two default types as a
        // fixed-size list from Arrays.asList. For example, a list of video/webm and all becomes
        // video/mp4 and video/3gpp.
        if(mediaTypes == null || mediaTypes.contains("all")) {
            mediaTypes = Arrays.asList(DEFAULT_MEDIA_TYPES);
        }
    }

    public List<String> getMediaTypes() {
        return mediaTypes;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        MaxBitrateConfig that = (MaxBitrateConfig) obj;

        if (maxBitrate != that.maxBitrate) return false;
        return mediaTypes != null ? mediaTypes.equals(that.mediaTypes) : that.mediaTypes == null;

    }

    @Override
    public int hashCode() {
        int result = maxBitrate;
        // The term is added to the starting value, so the result is 32 times maxBitrate plus the
        // list hash: maxBitrate 2 with a null list gives 64.
        result += 31 * maxBitrate + (mediaTypes != null ? mediaTypes.hashCode() : 0);
        return result;
    }
}
