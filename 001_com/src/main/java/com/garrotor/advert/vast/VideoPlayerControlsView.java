/*
 * Base view for interstitial video ad controls. It inflates a layout with top and bottom control
 * bars, play, close, info and mute buttons, a progress bar and two time labels, then routes clicks
 * by each view's string tag to abstract callbacks that subclasses implement against the real
 * player. startPlayback must run before any progress updates, because it creates the Handler and
 * the ProgressUpdater. The updater then reposts itself every 100 ms to refresh the progress and
 * times, and to auto-hide the controls after a period without touches. Showing and hiding use
 * platform transitions on KitKat and later, and view animations before that.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

abstract class VideoPlayerControlsView extends FrameLayout implements View.OnClickListener {

    private ViewGroup topControls;
    private ViewGroup bottomControls;

    private ImageView playButton;
    private ImageView closeButton;
    private ImageView infoButton;
    private ImageView muteButton;

    private FrameLayout animationLayout;

    private ProgressBar progressBar;
    private TextView startTimeView;
    private TextView endTimeView;

    // True while the top and bottom controls are hidden
    private boolean controlsHidden = false;
    /**
     * Records whether the play, close and mute buttons are enabled, so pausePlayback and
     * resumePlayback only call setButtonsEnabled when the state actually changes.
     */
    private boolean controlsEnabled = false;
    /**
     * Read by ProgressUpdater: auto-hide only happens while this is true. It becomes false when
     * the user pauses via the play button and true again on play.
     */
    private boolean playbackStarted = false;

    /**
     * Both stay null until startPlayback, so every use of them is null-checked.
     */
    private ProgressUpdater progressUpdater;
    private Handler handler;

    /**
     * Both formats zero-pad each field to two digits. Example: 5 minutes 3 seconds gives "05:03".
     */
    private static final String MINUTES_SECONDS_FORMAT = "%02d:%02d";
    private static final String HOURS_MINUTES_SECONDS_FORMAT = "%02d:%02d:%02d";

    public VideoPlayerControlsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        // The layout is inflated without a parent and then added, so its root receives default
        // layout parameters from addView.
        View v = inflate(getContext(), R.layout.verve_interstitial_video_ad_controls, null);
        addView(v);

        animationLayout = v.findViewById(R.id.animationLayout);

        topControls = v.findViewById(R.id.topControls);
        bottomControls = v.findViewById(R.id.bottomControls);

        playButton = v.findViewById(R.id.imageViewPlay);
        closeButton = v.findViewById(R.id.imageViewClose);
        infoButton = v.findViewById(R.id.imageViewInfo);
        muteButton = v.findViewById(R.id.imageViewMute);
        progressBar = v.findViewById(R.id.progressBar);
        startTimeView = v.findViewById(R.id.textViewStart);
        endTimeView = v.findViewById(R.id.textViewEnd);

        // These tags are the keys that onClick switches on. Renaming one requires changing the
        // matching case there.
        playButton.setTag("Play_Pause");
        closeButton.setTag("Close");
        infoButton.setTag("Info");
        muteButton.setTag("Mute_UnMute");

        // Tagging the container itself makes taps outside the buttons arrive as "Wake", which
        // toggles the controls.
        setTag("Wake");

        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        setOnClickListener(this);

        progressBar.setProgress(0);
        // The abstract getDuration runs here from the constructor, before the subclass constructor
        // body. startPlayback later resets the maximum to the duration it is given.
        progressBar.setMax((int) getDuration());

        // mutate gives this bar its own drawable state, so the white filter does not tint other
        // users of the same drawable resource.
        Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);
    }

    public void startPlayback(final long duration, final long autoHide, boolean isMuted) {

        // new Handler() binds to the calling thread's Looper, so startPlayback must be called on a
        // thread that has one, normally the main thread.
        handler = new Handler();
        progressUpdater = new ProgressUpdater(this, handler, autoHide);

        if (progressBar != null) {
            // The maximum is the duration truncated to int, matching ProgressUpdater, which also
            // truncates the current position to int.
            progressBar.setMax((int) duration);
        }

        showPauseIcon();

        playbackStarted = true;

        // Zero starts with the controls hidden. Any nonzero value shows them, but auto-hide only
        // works for positive values. Example: autoHide -1 shows the controls and never hides them
        // automatically.
        if (autoHide != 0) {
            showControlsInstantly();
        } else {
            hideControlsInstantly();
        }

        // The icon shows what the next tap will do: muted playback shows the unmute icon, and
        // unmuted playback shows the mute icon.
        if (isMuted) {
            showUnmutedIcon();
        } else {
            showMutedIcon();
        }

        // Enables the buttons and starts the update loop that was just created.
        resumePlayback();
    }

    /**
     * Disables play, close and mute, but not info. It then stops the update loop after its current
     * pass.
     */
    public void pausePlayback() {
        if (controlsEnabled) {
            setButtonsEnabled(false);
            controlsEnabled = false;
        }

        stopProgressUpdates();
    }

    public void resumePlayback() {
        if (!controlsEnabled) {
            setButtonsEnabled(true);
            controlsEnabled = true;
        }

        startProgressUpdates();
    }


    /**
     * Prepare View group to be shown with animation.
     */
    void showControls() {
        // The controlsHidden guard makes repeated calls no-ops, so running slide animations are
        // not restarted.
        if (controlsHidden) {
            controlsHidden = false;
            slideInTopControls();
            slideInBottomControls();
        }
    }

    /**
     * Prepare View group to be shown without animation.
     */
    private void showControlsInstantly() {
        controlsHidden = false;
        topControls.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.VISIBLE);
    }

    /**
     * Prepare View group to be hidden with animation.
     */
    void hideControls() {
        // Same guard as showControls, so hiding twice starts only one animation.
        if (!controlsHidden) {
            controlsHidden = true;
            slideOutTopControls();
            slideOutBottomControls();
        }
    }

    /**
     * Prepare View group to be hidden without animation.
     */
    private void hideControlsInstantly() {
        controlsHidden = true;
        topControls.setVisibility(View.INVISIBLE);
        bottomControls.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {

        try {
            final String tag = (String) v.getTag();

            // The first switch resets the inactivity timer for every known tag, and also toggles
            // visibility for "Wake". The second switch then performs the button's action. Example:
            // tapping Close refreshes the timer, then calls onClose.
            switch (tag) {
                case "Wake":
                    if (controlsHidden) {
                        showControls();
                    } else {
                        hideControls();
                    }
                    if (progressUpdater != null) {
                        progressUpdater.touch();
                    }
                    break;

                case "Close":
                case "Info":
                case "Mute_UnMute":
                case "Play_Pause":
                    if (progressUpdater != null) {
                        progressUpdater.touch();
                    }
                    break;
            }

            switch (tag) {
                case "Close":
                    onClose();
                    break;

                case "Play_Pause":
                    // The branch is chosen by the player's isPlaying, not by playbackStarted.
                    // playbackStarted is then set to match, so auto-hide stays off while the user
                    // has paused.
                    if (isPlaying()) {
                        playbackStarted = false;
                        showPlayIcon();
                        onPause();
                        showPauseIndicator();
                    } else {
                        playbackStarted = true;
                        showPauseIcon();
                        onPlay();
                        showPlayIndicator();
                    }
                    break;

                case "Mute_UnMute":
                    // As in startPlayback, the icon is switched to the action that the next tap
                    // will perform, before the subclass callback runs.
                    if (isMuted()) {
                        showMutedIcon();
                        onUnmute();
                    } else {
                        showUnmutedIcon();
                        onMute();
                    }
                    break;

                case "Info":
                    onInfo();
                    break;
            }

        } catch (ClassCastException e) {
            // Reached only when a clicked view carries a tag that is not a String.
            VerveLog.debug("VideoPlayerControlsView: onClick - Cannot cast tag.");
        }
    }

    private void showPlayIcon() {
        if (playButton != null) {
            playButton.setImageResource(R.drawable.vrv_video_control_play);
            playButton.setContentDescription(getResources().getString(R.string.videoAdPlay_description_play));
        } else {
            VerveLog.debug("setPlayButtonState: button reference null.");
        }
    }

    private void showPauseIcon() {
        if (playButton != null) {
            playButton.setImageResource(R.drawable.vrv_video_control_pause);
            playButton.setContentDescription(getResources().getString(R.string.videoAdPlay_description_pause));
        } else {
            VerveLog.debug("setPauseButtonState: button reference null.");
        }
    }

    void showMutedIcon() {
        if (muteButton != null) {
            muteButton.setImageResource(R.drawable.vrv_video_control_mute);
            muteButton.setContentDescription(getResources().getString(R.string.videoAdMute_description_mute));
        } else {
            VerveLog.debug("setMuteButtonState: button reference null.");
        }
    }

    void showUnmutedIcon() {
        if (muteButton != null) {
            muteButton.setImageResource(R.drawable.vrv_video_control_unmute);
            muteButton.setContentDescription(getResources().getString(R.string.videoAdMute_description_unmute));
        } else {
            VerveLog.debug("setMuteButtonState: button reference null.");
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }

        if (closeButton != null) {
            closeButton.setEnabled(enabled);
        }

        if (muteButton != null) {
            muteButton.setEnabled(enabled);
        }
    }

    void startProgressUpdates() {
        // Does nothing before startPlayback. Otherwise it clears the stop flag and posts one run,
        // which then keeps reposting itself.
        if (handler != null && progressUpdater != null) {
            progressUpdater.start();
            handler.post(progressUpdater);
        }
    }

    void stopProgressUpdates() {
        if (progressUpdater != null) {
            // stop only sets a flag. A run that is already posted still updates the views once,
            // and then does not repost.
            progressUpdater.stop();
        }
    }

    /**
     * Called when Play button has been pressed.
     */
    abstract void onPlay();

    /**
     * Called when Pause button has been pressed.
     */
    abstract void onPause();

    /**
     * Called when close button has been pressed.
     */
    abstract void onClose();

    /**
     * Called when Mute button has been pressed.
     */
    abstract void onMute();

    /**
     * Called when Unmute button has been pressed.
     */
    abstract void onUnmute();

    /**
     * Called when Info button has been pressed.
     */
    abstract void onInfo();

    /**
     * @return True if the video is playing, false otherwise.
     */
    abstract boolean isPlaying();

    /**
     * @return True if audio is muted, false otherwise.
     */
    abstract boolean isMuted();

    /**
     * @return Current position of the video in milliseconds
     */
    abstract long getCurrentPosition();

    /**
     * @return Video duration in milliseconds
     */
    abstract long getDuration();

    /**
     * Holds the view and the handler weakly, so a pending post does not keep the view alive. The
     * loop ends once stop is called or the view has been collected.
     */
    private static final class ProgressUpdater implements Runnable {

        private long lastInteractionMillis;

        private WeakReference<VideoPlayerControlsView> viewRef;
        private WeakReference<Handler> handlerRef;
        private boolean stopped = false;
        private long hideDelayMillis;

        ProgressUpdater(VideoPlayerControlsView view, Handler h,
                        long hideDelayMillis) {
            viewRef = new WeakReference<>(view);
            handlerRef = new WeakReference<>(h);
            lastInteractionMillis = System.currentTimeMillis();
            this.hideDelayMillis = hideDelayMillis;
        }

        void stop() {
            stopped = true;
        }

        void touch() {
            lastInteractionMillis = System.currentTimeMillis();
        }

        void start() {
            stopped = false;
        }

        @Override
        public void run() {

            VideoPlayerControlsView view = viewRef.get();

            // A delay of zero or less turns auto-hide off; progress updates still run.
            final boolean autoHideSet = hideDelayMillis > 0;

            if (view != null && view.playbackStarted && autoHideSet) {
                // Example: last touch at 10000 ms with a 3000 ms delay hides the controls once the
                // clock passes 13000 ms and the video is playing. hideControls does nothing if
                // they are already hidden.
                if (lastInteractionMillis + hideDelayMillis < System.currentTimeMillis()) {
                    if (view.isPlaying()) {
                        view.hideControls();
                    }
                }
            }

            if (view != null) {
                // The position is truncated to int to match the bar maximum set in startPlayback.
                view.setProgress((int) view.getCurrentPosition());
                view.updateTimeViews();

                if (!stopped && handlerRef.get() != null) {
                    // Reposting every 100 ms sets how often progress, time labels and the
                    // auto-hide check are refreshed.
                    handlerRef.get().postDelayed(this, 100L);
                }
            }
        }
    }

    private void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void updateTimeViews() {
        final long currentPosition = getCurrentPosition();

        if (startTimeView != null) {
            startTimeView.setText(formatTime(currentPosition, false));
        }

        if (endTimeView != null) {
            // The end label shows the remaining time, prefixed with "- ".
            endTimeView.setText(formatTime(getDuration() - currentPosition, true));
        }
    }

    private String formatTime(long ms, boolean range) {
        // Example: 3725000 ms gives 5 seconds, 2 minutes and 1 hour, formatted as "01:02:05".
        // 125000 ms has zero hours and gives "02:05". Hours wrap at 24.
        int seconds = (int) (ms / 1000) % 60;
        int minutes = (int) ((ms / (1000 * 60)) % 60);
        int hours = (int) ((ms / (1000 * 60 * 60)) % 24);

        if (hours > 0) {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
            return String.format(Locale.ENGLISH, range ? "- " + HOURS_MINUTES_SECONDS_FORMAT : HOURS_MINUTES_SECONDS_FORMAT, hours, minutes, seconds);
        }

        return String.format(Locale.ENGLISH, range ? "- " + MINUTES_SECONDS_FORMAT : MINUTES_SECONDS_FORMAT, minutes, seconds);
    }

    private void showPlayIndicator() {
        showIndicator(R.drawable.vrv_player_indicator_play);
    }

    private void showPauseIndicator() {
        showIndicator(R.drawable.vrv_player_indicator_pause);
    }

    private void showIndicator(@DrawableRes int res) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(res);

        // Removing earlier indicators first keeps at most one indicator in the layout.
        animationLayout.removeAllViews();
        animationLayout.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animateIndicator();
        } else {
            fadeOutIndicator(image);
        }

        // On KitKat and later, this visibility change made right after beginDelayedTransition is
        // what the fade-out transition animates.
        image.setVisibility(View.INVISIBLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void animateIndicator() {

        // Fade.OUT only animates views that disappear, which matches the visibility change made
        // after this call.
        int fadeCode = Fade.OUT;

        Transition fade = new Fade(fadeCode);

        TransitionSet transitionSet = new TransitionSet()
                .addTransition(fade)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setDuration(300);

        // beginDelayedTransition records the current state now and animates the changes made to
        // the layout before the next frame.
        TransitionManager.beginDelayedTransition(animationLayout, transitionSet);
    }

    /**
     * Fade out animation for pre-Kitkat devices
     */
    private void fadeOutIndicator(ImageView imageView) {
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(300);
        alpha.setInterpolator(new LinearInterpolator());
        imageView.setAnimation(alpha);
        imageView.animate();
    }

    private void slideOutTopControls() {
        if (topControls != null) {
            slideOutGroup(topControls, Gravity.TOP);
        }
    }

    private void slideInTopControls() {
        if (topControls != null) {
            slideInGroup(topControls, Gravity.TOP);
        }
    }

    private void slideOutBottomControls() {
        if (bottomControls != null) {
            slideOutGroup(bottomControls, Gravity.BOTTOM);
        }
    }

    private void slideInBottomControls() {
        if (bottomControls != null) {
            slideInGroup(bottomControls, Gravity.BOTTOM);
        }
    }

    private void slideOutGroup(ViewGroup group, int slideDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionSet out = new TransitionSet();

            int fadeCode = Fade.OUT;

            Transition fade = new Fade(fadeCode);

            out.addTransition(fade)
                    .setInterpolator(new LinearOutSlowInInterpolator())
                    .setDuration(300);

            // Slide exists only from Lollipop, so KitKat devices get the fade alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Transition slide = new Slide(slideDirection);
                out.addTransition(slide);
            }

            TransitionManager.beginDelayedTransition(group, out);
        } else {
            // Before KitKat, view animations stand in for transitions. A TOP gravity selects the
            // upward slide.
            animateGroup(group, false, slideDirection == Gravity.TOP);
        }
        // Set after the transition begins, so the transition captures this change and animates it.
        group.setVisibility(View.INVISIBLE);
    }

    private void slideInGroup(ViewGroup group, int slideDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionSet in = new TransitionSet();

            int fadeCode = Fade.IN;

            Transition fade = new Fade(fadeCode);

            in.addTransition(fade)
                    .setInterpolator(new LinearOutSlowInInterpolator())
                    .setDuration(300);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Transition slide = new Slide(slideDirection);
                in.addTransition(slide);
            }

            TransitionManager.beginDelayedTransition(group, in);
        } else {
            animateGroup(group, true, slideDirection == Gravity.TOP);
        }
        // Made visible after the transition begins, for the same reason as in slideOutGroup.
        group.setVisibility(View.VISIBLE);
    }

    private void animateGroup(ViewGroup group, boolean fadeIn, boolean topSlide) {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(fadeIn ? 0 : 1, fadeIn ? 1 : 0);
        alpha.setFillAfter(true);

        float fromY;
        float toY;

        // Offsets are fractions of the group's own height. The top bar moves one full height above
        // its place, while the bottom bar moves only a tenth of its height. Example: a 200 px
        // bottom bar slides 20 px.
        if (topSlide) {
            if (fadeIn) {
                fromY = -1;
                toY = 0;
            } else {
                fromY = 0;
                toY = -1;
            }
        } else {
            if (fadeIn) {
                fromY = 0.1f;
                toY = 0f;
            } else {
                fromY = 0f;
                toY = 0.1f;
            }
        }

        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, toY);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(slide);
        // The 300 ms duration matches the transitions used on newer platforms.
        animationSet.setDuration(300);
        animationSet.setInterpolator(new LinearInterpolator());
        group.startAnimation(animationSet);
    }
}
