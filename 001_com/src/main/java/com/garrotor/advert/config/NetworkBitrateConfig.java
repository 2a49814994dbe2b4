/*
 * Parses a maximum bitrate for each of five network tiers, slow 2G through 4G, plus the media
 * types the limits apply to. parse fills every field once, and the getters only read them.
 */
package com.garrotor.advert.config;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the configuration for allowed per network bitrate
 */
public class NetworkBitrateConfig extends BaseConfig {

    private static final String[] DEFAULT_MEDIA_TYPES = new String[] { "video/mp4", "video/3gpp" };

    private List<String> mediaTypes;

    private int maxBitrateSlow2g;
    private int maxBitrate2g;
    private int maxBitrateSlow3g;
    private int maxBitrate3g;
    private int maxBitrate4g;

    NetworkBitrateConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        mediaTypes = JsonUtils.getStringList(json, "supported_media_types",
                true, DEFAULT_MEDIA_TYPES);
        // A null list, or any list containing all, is replaced by the two defaults. So a list of
        // just all and a missing entry both give video/mp4 and video/3gpp.
        if(mediaTypes == null || mediaTypes.contains("all")) {
            mediaTypes = Arrays.asList(DEFAULT_MEDIA_TYPES);
        }

        // The defaults climb with the tier: 80, 300, 400, 5000 and 50000. Each long result is
        // narrowed to int by a cast, so only values within int range keep their value.
        maxBitrateSlow2g = (int) JsonUtils.getDuration(json, "max_bitrate_slow_2g", 80, 1);
        maxBitrate2g = (int) JsonUtils.getDuration(json, "max_bitrate_2g", 300, 1);
        maxBitrateSlow3g = (int) JsonUtils.getDuration(json, "max_bitrate_slow_3g", 400, 1);
        maxBitrate3g = (int) JsonUtils.getDuration(json, "max_bitrate_3g", 5000, 1);
        maxBitrate4g = (int) JsonUtils.getDuration(json, "max_bitrate_4g", 50000, 1);
    }

    /**
     * Returns the list as stored; after a fallback this is the fixed-size list from Arrays.asList,
     * which cannot be added to.
     */
    public List<String> getMediaTypes() {
        return mediaTypes;
    }

    public int getMaxBitrateSlow2g() {
        return maxBitrateSlow2g;
    }

    public int getMaxBitrate2g() {
        return maxBitrate2g;
    }

    public int getMaxBitrateSlow3g() {
        return maxBitrateSlow3g;
    }

    public int getMaxBitrate3g() {
        return maxBitrate3g;
    }

    public int getMaxBitrate4g() {
        return maxBitrate4g;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        NetworkBitrateConfig that = (NetworkBitrateConfig) obj;

        if (maxBitrateSlow2g != that.maxBitrateSlow2g) return false;
        if (maxBitrate2g != that.maxBitrate2g) return false;
        if (maxBitrateSlow3g != that.maxBitrateSlow3g) return false;
        if (maxBitrate3g != that.maxBitrate3g) return false;
        if (maxBitrate4g != that.maxBitrate4g) return false;
        return mediaTypes != null ? mediaTypes.equals(that.mediaTypes) : that.mediaTypes == null;

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the five limits and then the media type list, matching
        // the six fields equals compares.
        int result = maxBitrateSlow2g;
        result = 31 * result + maxBitrate2g;
        result = 31 * result + maxBitrateSlow3g;
        result = 31 * result + maxBitrate3g;
        result = 31 * result + maxBitrate4g;
        result = 31 * result + (mediaTypes != null ? mediaTypes.hashCode() : 0);
        return result;
    }
}
