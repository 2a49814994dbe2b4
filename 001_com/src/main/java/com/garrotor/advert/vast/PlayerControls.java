package com.garrotor.advert.vast;

import android.content.Context;

/**
 * The controls overlay joined to one player: its buttons act on the player, and it reads the
 * player's state and position.
 */
class PlayerControls extends VideoPlayerControlsView {
    /**
     * Null until attachPlayer; until then nothing plays and the duration is 0.
     */
    private PlaybackControls player;

    PlayerControls(Context context) {
        super(context, null, 0);
    }

    void attachPlayer(PlaybackControls player) {
        this.player = player;
    }

    /**
     * The sound was turned on from the volume keys: the button now offers to mute.
     */
    void pause() {
        showMutedIcon();
    }

    /**
     * The volume keys turned the sound down to nothing: the button now offers to unmute.
     */
    void play() {
        showUnmutedIcon();
    }

    @Override
    void onPlay() {
        if (player != null) {
            player.resumeVideo();
        }
    }

    @Override
    void onPause() {
        if (player != null) {
            player.pauseVideo();
        }
    }

    @Override
    void onClose() {
        if (player != null) {
            player.closePlayer();
        }
    }

    @Override
    void onMute() {
        if (player != null) {
            player.activateVolumeControl();
        }
    }

    @Override
    void onUnmute() {
        if (player != null) {
            player.deactivateVolumeControl();
        }
    }

    @Override
    void onInfo() {
        if (player != null) {
            player.dispatchAdClick();
        }
    }

    @Override
    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    boolean isMuted() {
        return player == null || player.isMuted();
    }

    @Override
    long getCurrentPosition() {
        return player != null ? player.getPosition() : 0;
    }

    @Override
    long getDuration() {
        return player != null ? player.getVideoDuration() : 0;
    }
}
