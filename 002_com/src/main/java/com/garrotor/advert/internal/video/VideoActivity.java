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

import com.garrotor.advert.internal.BaseAdActivity;

/**
 * Activity that shows the fullscreen video view of a {@link VideoChromeClient}.<br>
 * It finishes itself when the video completes or when the fullscreen view is hidden.
 */
public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, FullscreenListener {

    private VideoChromeClient chromeClient;

    
    private PlaybackHandler controller;
    
	private boolean paused = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	Activity activity = getActivity();
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Enables hardware acceleration on API 11+
			Window w = activity.getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Sets up this Activity to use the black fullscreen theme without title bar.
		activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // This must be called before any content is rendered.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A null client leaves nothing to show, so the activity finishes at once. The window flags
        // below are still applied.
        chromeClient = ((IntentParams)getIntentData()).getChromeClient();
        if (chromeClient == null) {
        	activity.finish();
        }
        else if (!chromeClient.attachVideo(this)) {
        	chromeClient = null;
        	activity.finish();
        }
        else {
	        controller = ControllerFactory.createVideoHandler(activity, chromeClient);
	        
	        // Both registrations lead to finish: completion does so directly, and hiding the
	        // fullscreen view does so through onInline.
	        chromeClient.setCompletionListener(this);
	        chromeClient.addListener(this);
        }

        Window window = activity.getWindow();

        // Sets flags to keep the screen on and display this Activity in fullscreen
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
	
    @Override	
    public void onResume() {
    	// FullscreenFrameLayout reads this flag to decide whether losing visibility should tear
    	// everything down.
    	paused = false;
    	super.onResume();
    	
    	if (controller != null) {
    		controller.resume();
    	}
    }
    
	@Override public void onPause() {
    	paused  = true;
        super.onPause();
        
        Activity activity = getActivity();
        
        // Only a finishing pause releases the controller and client. A plain pause keeps them for
        // onResume.
        final boolean isFinishing = activity.isFinishing();
        
        if (controller != null) {
	    	final int configChanges = activity.getChangingConfigurations();
	    	controller.pause(false, isFinishing, configChanges);
	    }

	    if (isFinishing) {
	    	releaseResources();
	    }
    }
    
    /**
     * Each field is nulled after release, so this can run from both onPause and
     * onVisibilityChanged without repeating work.
     */
    private void releaseResources() {
    	if (controller != null) {
    		controller.release();
	    	controller = null;
    	}
	    
	    if (chromeClient != null) {
	    	// Hiding notifies fullscreen listeners while this activity is still registered, so
	    	// onInline runs here. Its isFinishing check keeps finish from being called
	    	// twice.
	    	if (chromeClient.isFullscreen()) {
	    		chromeClient.onHideCustomView();
	    	}

	    	chromeClient.removeListener(this);
	    	chromeClient = null;
	    }
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		getActivity().finish();
	}
	
	/**
	 * The view fills a black frame, and that frame's visibility changes drive teardown while the
	 * activity is paused.
	 */
	public void showFullscreenView(View view) {
		Activity activity = getActivity();
		
		FullscreenFrameLayout frameLayout = new FullscreenFrameLayout(activity);
		frameLayout.setBackgroundResource(android.R.color.black);
		frameLayout.addView(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		activity.setContentView(frameLayout);
	}
	
	@Override
	public void onFullscreen() {
	}
	
	@Override
	public void onInline() {
		Activity activity = getActivity();
		
		// Skips finish when a hide arrives while the activity is already finishing.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}
	
	/**
	 * A frame layout that overrides onVisibilityChanged callback. When it becomes invisible
	 * while the activity is paused, resources are released and the activity is finished.
	 *
	 */
	private class FullscreenFrameLayout extends FrameLayout {

		public FullscreenFrameLayout(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			
			// Only losing visibility while paused releases and finishes. Losing it while resumed
			// is ignored.
			if (visibility != View.VISIBLE) {
				if (paused) {
					releaseResources();
					
					Activity activity = getActivity();
			        if (!activity.isFinishing()) {
			        	activity.finish();
			        }
				}
			}
		}
		
	}
	
	/**
	 * The window service always comes from this activity. Other services come from the host web
	 * view's owner context when a host exists, otherwise from this activity.
	 */
	@Override
	public Object getSystemService(String name) {

		if (name.equals(Context.WINDOW_SERVICE)) {
			return super.getSystemService(name);
		}

		if (chromeClient != null) {
		
			ActivityHost hostView = chromeClient.getActivityHost();
			
			if (hostView != null) {
				return hostView.getOriginalContext().getSystemService(name);
			}
		}
		
		return super.getSystemService(name);
	}

	/**
	 * Holder for the chrome client handed to this activity. A null client makes onCreate finish
	 * immediately.
	 */
	public static class IntentParams {
		private VideoChromeClient chromeClient;
		
		public IntentParams(VideoChromeClient chromeClient) {
			this.chromeClient = chromeClient;
		}
		
		public VideoChromeClient getChromeClient() {
			return chromeClient;
		}
	}
}
