/*
 * Tracks a muted flag, an integer music stream index and a matching float volume between 0 and 1,
 * all starting from the stream's current level with the flag set to muted. handleKeyEvent steps
 * the index up or down for volume keys and pushes each new level to both the player and the music
 * stream. Mute state flips at the edges: raising the volume while muted unmutes first, and
 * lowering it to zero mutes.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class VolumeController<T extends AdPlayerAdapter.PlayerControl> {

    private float volume;
    /**
     * Starts muted, so the first volume-up press unmutes before raising the level.
     */
    private boolean muted = true;
    private int maxVolume;
    private int volumeIndex;
    private float volumeStep;
    private Context context;
    private T player;

    VolumeController(@NonNull Context context, T player) {
        this.context = context;
        this.player = player;
        initVolume();
    }

    private void initVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            volumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: a maximum of 15 gives a step of 1/15, so index 5 gives a volume of about
            // 0.333. If the AudioManager is null, every value stays 0.
            volumeStep = 1.0f / maxVolume;
            volume = volumeIndex * volumeStep;
        }
    }

    private void increaseVolume() {
        if (muted) {
            if (player != null) {
                // Leaving the muted state calls pause on the player before unmute applies the
                // stored volume.
                player.pause();
            }
            unmute();
        }

        // At the maximum index, a press still unmutes but leaves the level unchanged.
        if (volumeIndex < maxVolume) {
            ++volumeIndex;
            volume += volumeStep;
            applyVolume(volume, volumeIndex);
        }
    }

    private void decreaseVolume() {
        if (volumeIndex > 0) {
            --volumeIndex;
            volume -= volumeStep;

            if (volumeIndex == 0) {
                // Snapping to exactly 0 removes float error built up by repeated subtraction.
                volume = 0;
            }

            // Applied before mute, because applyVolume does nothing once muted is true.
            applyVolume(volume, volumeIndex);

            if ((volumeIndex == 0) && !muted) {
                if (player != null) {
                    player.play();
                }
                mute();
            }
        }
    }

    void mute() {
        if (!muted && (player != null)) {
            muted = true;
            // Muting sends zero to the player but keeps volume and volumeIndex, so unmute restores
            // the previous level.
            player.setVolume(0, 0, true);
        }
    }

    void unmute() {
        if (muted && (player != null)) {
            muted = false;
            player.setVolume(volume, volumeIndex, false);
        }
    }

    private void applyVolume(float volume, int volumeIndex) {
        if (!muted && (player != null)) {
            // Each change also sets the system music stream with FLAG_SHOW_UI, which shows the
            // system volume UI.
            player.setVolume(volume, volumeIndex, null);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * @param keyCode key code of the pressed key
     * @return
     *      TRUE if key corresponding volume up was handled
     *      FALSE if key corresponding volume down was handled
     *      null if key was not handled
     */
    @Nullable
    Boolean handleKeyEvent(int keyCode) {
        // The return value reports which key was handled, not whether the volume actually changed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            decreaseVolume();
            return false;
        }
        return null;
    }

    boolean isMuted() {
        return muted;
    }

    /**
     * With a null player, mute, unmute and applyVolume do nothing, so the cleared context is
     * never reached.
     */
    void release() {
        context = null;
        player = null;
    }

}
