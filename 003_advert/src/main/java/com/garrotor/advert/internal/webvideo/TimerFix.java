/*
 * Reaches into the framework's HTML5 video view classes by reflection to take over its media
 * player callbacks and keep hold of its timer. A lazily created single instance finds the current
 * video view and its player and installs itself as the prepared and seek-complete listener. It
 * forwards onPrepared to the video view's own method and, on each completed seek, records the
 * view's timer so that cancelTimer can stop it. References are weak, so the view and the timer can
 * still be collected, and any reflection failure makes that step do nothing.
 */
package com.garrotor.advert.internal.webvideo;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

public class TimerFix implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private static TimerFix instance;

    private WeakReference<Object> videoViewRef;
    private WeakReference<Timer> timerRef;

    /**
     * Both stay null if the class or field is missing on this Android version; later uses then
     * fail inside their try blocks and are ignored.
     */
    private Class<?> videoViewClass;
    private Field timerField;

    private TimerFix() {
        videoViewRef = new WeakReference<Object>(null);
        timerRef = new WeakReference<Timer>(null);

        initReflection();
    }

    private void initReflection() {
        try {
            videoViewClass = Class.forName("android.webkit.HTML5VideoView");
            timerField = videoViewClass.getDeclaredField("mTimer");
            timerField.setAccessible(true);
        } catch (Exception ignored) {

        }
    }

    public static TimerFix getInstance() {
        if(instance == null) {
            instance = new TimerFix();
        }
        return instance;
    }

    /**
     * Listeners are replaced only when both a video view and its player are found; otherwise the
     * player's existing listeners are left as they were.
     */
    public void tryInjectOnPreparedListener() {
        try {
            if(!acquireVideoView()) {
                return;
            }

            MediaPlayer mediaPlayer = getMediaPlayer();

            if (mediaPlayer == null) {
                return;
            }

            // This replaces the player's previous listeners; onPrepared below passes the event on
            // to the video view so that its own handling still runs.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Object videoView = videoViewRef.get();

        if(videoView == null) {
            return;
        }

        try {
            // Now invoke original callback
            Method onPreparedMethod = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);

            onPreparedMethod.invoke(videoView, mp);
        } catch (Exception ignored) {

        }
    }

    /**
     * cancel stops future tasks and purge drops the cancelled ones from the queue. The reference
     * is then reset, so a second call does nothing until a new timer is captured.
     */
    public void cancelTimer() {
        Timer timer = timerRef.get();

        if(timer != null) {
            timer.cancel();
            timer.purge();
            timerRef = new WeakReference<Timer>(null);
        }
    }

    private void captureTimer() {
        try {
            Timer timer = (Timer) timerField.get(null);

            // Only a non-null timer is kept, so an earlier capture survives a read that finds
            // none.
            if(timer != null) {
                timerRef = new WeakReference<Timer>(timer);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only a non-null view replaces the stored weak reference, so a false result leaves the
     * previous one in place.
     */
    private boolean acquireVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

        Field videoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
        videoViewField.setAccessible(true);

        Object videoView = videoViewField.get(null);

        if(videoView != null) {
            videoViewRef = new WeakReference<Object>(videoView);
            return true;
        }
        return false;
    }

    private MediaPlayer getMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field mediaPlayerField = videoViewClass.getDeclaredField("mPlayer");
        mediaPlayerField.setAccessible(true);

        Object mediaPlayerObject = mediaPlayerField.get(null);

        // Returns null when the field holds nothing or holds something other than a MediaPlayer.
        if(mediaPlayerObject != null && mediaPlayerObject instanceof MediaPlayer) {
            return (MediaPlayer)mediaPlayerObject;
        }

        return null;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Every completed seek refreshes the captured timer.
        captureTimer();
    }
}
