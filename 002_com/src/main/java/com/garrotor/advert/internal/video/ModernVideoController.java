package com.garrotor.advert.internal.video;

import android.media.MediaPlayer;

/**
 * Video controller used on API 19+.
 */
public class ModernVideoController implements VideoController {

	private VideoChromeClient chromeClient;

	public ModernVideoController(VideoChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}
	
	@Override
    public void resume() {

        // clearHost nulls the host, and a null host makes resume a no-op.
        final VideoWebView webView = chromeClient.getHostView();
		if (webView == null) return;

		new VideoResumer().resume(webView);
    }

	@Override
	public void pause(boolean webViewPaused, boolean ignored, int configChanges) {

		// stopTimer pauses the fullscreen video view. Both flags are ignored at this level.
		chromeClient.stopTimer();
	}
	
	@Override
	public void destroy() {

		// Removes the fullscreen view and hides the custom view before the completion listener is
		// dropped.
		chromeClient.hookPlayer();
		
        chromeClient.setCompletionListener((MediaPlayer.OnCompletionListener) null);
    }

}
