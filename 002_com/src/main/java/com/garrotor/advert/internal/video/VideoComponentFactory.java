/*
 * Chooses the version-specific video components by Build.VERSION.SDK_INT. Each factory method
 * returns one implementation for its API range, so callers never check the platform version
 * themselves.
 */
package com.garrotor.advert.internal.video;

import android.content.Context;
import android.os.Build;

public class VideoComponentFactory {

	static PlaybackHandler createController(Context context, VideoWebView host) {
	
	    // API 19 and up get ActivityPlaybackHandler; every lower level gets
	    // ContentPlaybackHandler.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        return new ActivityPlaybackHandler(host);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        return new ContentPlaybackHandler(host);
	    } else {
	        return new ContentPlaybackHandler(host);
	    }
	}
	
	static PlaybackHandler createLegacyController(Context context, VideoChromeClient host) {
	    
	    // Below API 19 the legacy handler also receives the context; from 19 on the controller
	    // needs only the chrome client.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        return new LegacyVideoHandler(context, host);
	    } else {
	        return new ModernVideoController(host);
	    }
	}
	
	static FullscreenVideoHandler createFullscreenClient(VideoChromeClient chromeClient) {
		
		// Example: API 16 takes the Jelly Bean branch and API 14 the Honeycomb branch, both giving
		// LegacyVideoClient; API 10 falls through to VideoWebChromeClient.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new ModernVideoClient(chromeClient);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new LegacyVideoClient(chromeClient);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new LegacyVideoClient(chromeClient);
		}
		else {
			return new VideoWebChromeClient(chromeClient);
		}
	}
	
	static VideoContextWrapper createContextWrapper(Context context) {
		
		// Below API 16 the plain wrapper is used; 16 and up get the Jelly Bean variant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return new VideoContextWrapper(context);
		}
		return new JellyBeanVideoContextWrapper(context);
	}
}
