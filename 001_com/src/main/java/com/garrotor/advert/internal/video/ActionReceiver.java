/*
 * Hosts the fullscreen custom video view of a VideoChromeClient inside an activity run through
 * ActivityBridge. onCreate takes the client from the intent's ControllerHolder and asks it to
 * attach its video to this receiver. Only if that succeeds does it build a playback handler and
 * register for completion and fullscreen events; otherwise the activity finishes. Visibility
 * callbacks pause and resume playback through that handler. The activity finishes when the video
 * completes, returns inline, or its frame is hidden while paused, and releaseResources is the
 * shared teardown for these paths.
 */
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.garrotor.advert.internal.ActivityBridge;

/**
 * Shows the fullscreen (custom) video view of a {@link VideoChromeClient} and finishes the
 * activity when the video completes or leaves fullscreen.
 */
public class ActionReceiver extends ActivityBridge implements MediaPlayer.OnCompletionListener, FullscreenListener {

    /**
     * Wraps the client so it can travel as the intent data read back in onCreate.
     */
    public static class ControllerHolder {
        private final VideoChromeClient controller;
        public ControllerHolder(VideoChromeClient controller) {
            super();
            this.controller = controller;
        }
        public VideoChromeClient getController() {
            return controller;
        }
    }

    /**
     * Set by onHidden and cleared by onVisible; ContentFrame reads it so that it tears down only
     * once the activity is already hidden.
     */
    private boolean paused = false;
    /**
     * Stays null until the client accepts the attach, and is null again after releaseResources.
     */
    private PlaybackHandler playbackHelper;
    private VideoChromeClient controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            w.setFlags(16777216, 16777216);
        }

        activity.setTheme(16973834);
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The intent data must be a ControllerHolder: any other type throws ClassCastException,
        // and null throws NullPointerException on the next line.
        ControllerHolder holder = (ControllerHolder)getIntentData();
        controller = holder.getController();

        if (controller == null)
        {
          activity.finish();
        }
        else if (!controller.attachVideo(this))
        {
          // Clearing the field keeps getSystemService and releaseResources away from a client that
          // refused the attach.
          controller = null;
          activity.finish();
        }
        else
        {
          playbackHelper = ControllerFactory.createVideoHandler(activity, controller);
          controller.setCompletionListener(this);
          controller.addListener(this);
        }

        // These window flags are applied on every path, including the ones that have just called
        // finish.
        Window win = activity.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

    @Override
    public Object getSystemService(String name) 
    {
        // The window service always comes from this activity; other services come from the host's
        // original context while an attached client has a host.
        if (name.equals("window")) {
            return super.getSystemService(name);
        }

        if (controller != null) 
        {
            ActivityHost host = controller.getActivityHost();
            if (host != null) {
                return host.getOriginalContext().getSystemService(name);
            }
        }

        return super.getSystemService(name);
    }

    /**
	 * Resumes playback when the activity becomes visible again.
	 */
	@Override
	protected void onVisible() 
	{
		paused = false;
		super.onVisible();

        if (playbackHelper != null) {
            playbackHelper.resume();
        }
	}

    /**
	 * Pauses playback when the activity is hidden, and releases everything when it is finishing.
	 */
	@Override
	protected void onHidden() 
	{
		paused = true;
		super.onHidden();

		Activity activity = getActivity();
		boolean finishing = activity.isFinishing();

        if (playbackHelper != null) {
            // Passes whether the activity is finishing and its changing-configuration mask, so the
            // handler can tell a final pause from a temporary one.
            playbackHelper.pause(false, finishing, activity.getChangingConfigurations());
        }

		if (finishing) {
			releaseResources();
		}
	}

	private void releaseResources()
	{
        // Fields are nulled after use, so repeat calls from onHidden and ContentFrame do nothing
        // more.
        if (playbackHelper != null) {
            playbackHelper.release();
            playbackHelper = null;
        }

		if (controller != null)
		{
			// Hiding the custom view notifies the listeners while this receiver is still
			// registered, so onInline runs; its isFinishing check avoids a second finish.
			if (controller.isFullscreen()) {
				controller.onHideCustomView();
			}

            controller.removeListener(this);
            controller = null;
		}
	}

	@Override
    public void onCompletion(MediaPlayer mp)
    {
        // Close the activity once playback has completed
        getActivity().finish();
    }


    /**
     * The -1 arguments are MATCH_PARENT for both width and height, so the video fills the black
     * frame.
     */
    public void showVideoView(View view) {
        Activity activity = getActivity();
        ContentFrame wrapper = new ContentFrame(activity);

        wrapper.setBackgroundResource(android.R.color.black);

        wrapper.addView(view, -1, -1);
        activity.setContentView(wrapper);
    }

    @Override
    public void onFullscreen()
    {
        // By default, we are in fullscreen now after launching.
    }

    /**
     * Leaving fullscreen ends this activity, because it exists only to show the fullscreen view.
     */
    @Override
    public void onInline() 
    {
        Activity activity = getActivity();

        if (!activity.isFinishing())
        {
          activity.finish();
        }
    }

    private class ContentFrame extends FrameLayout
    {
        public ContentFrame(Context context)
        {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(@NonNull View changedView, int visibility)
        {
            super.onVisibilityChanged(changedView, visibility);

            // A hidden frame alone is not enough; teardown happens only after onHidden has marked
            // the activity paused.
            if (visibility != View.VISIBLE && paused)
            {
                releaseResources();
                Activity activity = getActivity();
                if (!activity.isFinishing())
                {
                  activity.finish();
                }
            }
        }
    }
}
