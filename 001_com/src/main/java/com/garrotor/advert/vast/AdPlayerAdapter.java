/*
 * Wraps a video player for Moat viewability tracking. forPlayer picks a tracker subclass from the
 * heartbeat config. The constructor stores the player and ad URL and then runs the subclass's
 * setUp. setKeywords rebuilds the tracking parameter map, and release runs tearDown before
 * dropping the player. TimedPlayer adds a duration to PlayerControl, and MediaPlayerSource adds
 * access to the raw MediaPlayer.
 */
package com.garrotor.advert.vast;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.MoatConfig;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class AdPlayerAdapter<T, I extends AdPlayerAdapter.PlayerControl> {
    protected I player;
    protected T view;
    protected String adUrl;
    /**
     * Replaced by a fresh map on every setKeywords call, and null until the first call.
     */
    protected HashMap<String, String> params;
    private List<String> keywords;

    protected abstract void setUp();

    abstract void start(int volume, float duration);

    void startAt(final int volume) {
        start(volume, -1.0F);
    }

    protected abstract void tearDown();

    interface PlayerControl {
        void play();

        void pause();

        long getPosition();

        void setVolume(float volume, int volumeIndex, @Nullable Boolean muted);
    }

    interface TimedPlayer extends PlayerControl {
        long getDuration();
    }

    interface MediaPlayerSource extends PlayerControl {
        MediaPlayer getMediaPlayer();
    }

    /**
     * Returns a tracker only when both the Moat flag and the Moat video viewability flag are on,
     * and null otherwise. A MediaPlayerSource gets the native tracker, and any other player is
     * cast to TimedPlayer, so it must implement that interface.
     */
    @Nullable
    static <P extends PlayerControl> AdPlayerAdapter forPlayer(@NonNull P player) {
        ConfigSet configSet = ConfigProvider.getConfig();
        MoatConfig hb = configSet.getHeartbeat();

        boolean moat = hb.isMoat();
        boolean moatVideoViewability = hb.isMoatVideoViewability();
        if (moat && moatVideoViewability) {
            if (player instanceof MediaPlayerSource) {
                return new MoatNativeVideoTracker((MediaPlayerSource) player, hb.getMoatVideoPartnerCode());
            } else {
                return new MoatVideoTracker((TimedPlayer) player, hb.getMoatVideoPartnerCode());
            }
        }

        return null;
    }

    protected AdPlayerAdapter(@NonNull I player, String adUrl) {
        this.player = player;
        this.adUrl = adUrl;

        // setUp runs before any subclass constructor body, so at this point only player and adUrl
        // are set.
        setUp();
    }

    /**
     * Resets params and fills it only when keywords are non-empty and the vendor id is non-empty;
     * otherwise params stays an empty map. Null key lists become empty lists, so the parser always
     * receives a list.
     */
    private void applyTrackingParams() {
        ConfigSet configSet = ConfigProvider.getConfig();
        MoatConfig hb = configSet.getHeartbeat();

        String partnerCode = hb.getMoatVideoVendorId();
        this.params = new HashMap<>();

        if (keywords != null && !keywords.isEmpty() && !TextUtils.isEmpty(partnerCode)) {

            List<String> trackingDomains = hb.getMoatVideoLevelKeys();
            trackingDomains = trackingDomains == null ? new ArrayList<String>() : trackingDomains;

            List<String> slicers = hb.getMoatVideoSlicerKeys();
            slicers = slicers == null ? new ArrayList<String>() : slicers;

            // If parsing throws, params keeps any entries already added, and the exception is
            // dropped.
            try {
                VerificationParser parser = new VerificationParser(partnerCode, adUrl);
                List<String> levels = parser.extractUrls(keywords, trackingDomains);
                List<String> slicerUrls = parser.extractVerificationUrls(keywords, slicers);

                // Keys are 1-based, so extracted URLs [a, b] become level1=a and level2=b. Slicer
                // URLs are numbered the same way.
                for (int i = 0; i < levels.size(); i++) {
                    params.put("level" + (i + 1), levels.get(i));
                }

                for (int i = 0; i < slicerUrls.size(); i++) {
                    params.put("slicer" + (i + 1), slicerUrls.get(i));
                }

                if (!parser.getCollectedUrls().isEmpty()) {
                    StringBuilder partnerKeys = new StringBuilder();
                    // Each value is followed by a semicolon, so [x, y] gives "x;y;".
                    for (String string : parser.getCollectedUrls()) {
                        partnerKeys.append(string).append(";");
                    }

                    params.put("zMoatVASTIDs", partnerKeys.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    void setKeywords(List<String> keywords) {
        this.keywords = keywords;
        applyTrackingParams();
    }

    void release() {
        // tearDown runs while player is still set, so subclasses can still use it there.
        tearDown();
        player = null;
    }
}
