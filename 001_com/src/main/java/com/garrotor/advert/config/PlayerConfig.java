/*
 * Parses video player settings: two durations, both defaulting to 5000, and three flags, of which
 * only auto_play defaults to true.
 */
package com.garrotor.advert.config;

public class PlayerConfig extends BaseConfig {
    /**
     * Both durations are kept as longs, as returned by JsonUtils.getDurationMillis.
     */
    private long hideControlsAfter;
    private long timeout;
    private boolean autoPlay;
    private boolean audioOnStart;
    private boolean exoPlayer;

    PlayerConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        hideControlsAfter = JsonUtils.getDurationMillis(json, "hide_controls_after", 5000);
        timeout = JsonUtils.getDurationMillis(json, "timeout", 5000);
        autoPlay = JsonUtils.getBoolean(json, "auto_play", true);
        audioOnStart = JsonUtils.getBoolean(json, "audio_on_start", false);
        exoPlayer = JsonUtils.getBoolean(json, "exo_player", false);
    }

    public long getHideControlsAfter() {
        return hideControlsAfter;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isAudioOnStart() {
        return audioOnStart;
    }

    public boolean isExoPlayer() {
        return exoPlayer;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PlayerConfig that = (PlayerConfig) obj;

        // Compares all five fields that parse sets, the same set hashCode uses.
        if (hideControlsAfter != that.hideControlsAfter) return false;
        if (timeout != that.timeout) return false;
        if (autoPlay != that.autoPlay) return false;
        if (audioOnStart != that.audioOnStart) return false;
        return exoPlayer == that.exoPlayer;

    }

    @Override
    public int hashCode() {
        // hideControlsAfter contributes only its low 32 bits through the cast, while timeout folds
        // its high half in with xor. For a timeout of 5000 the folded term is simply 5000.
        int result = (int) hideControlsAfter;
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + (autoPlay ? 1 : 0);
        result = 31 * result + (audioOnStart ? 1 : 0);
        result = 31 * result + (exoPlayer ? 1 : 0);
        return result;
    }
}
