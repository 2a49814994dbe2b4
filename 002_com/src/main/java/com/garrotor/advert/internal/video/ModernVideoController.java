package com.garrotor.advert.internal.video;

import android.media.MediaPlayer;

/**
 * Video controller used on API 19+.
 */
public class ModernVideoController implements PlaybackHandler {

	private VideoChromeClient chromeClient;

	public ModernVideoController(VideoChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}
	
	@Override
    public void resume() {

        // release nulls the host, and a null host makes resume a no-op.
        final ActivityHost host = chromeClient.getActivityHost();
		if (host == null) return;

		new ActivityHostNotifier().notifyHost(host);
    }

	@Override
	public void pause(boolean webViewPaused, boolean ignored, int configChanges) {

		// onPauseVideo pauses the fullscreen video view. Both flags are ignored at this level.
		chromeClient.onPauseVideo();
	}
	
	@Override
	public void release() {

		// Removes the fullscreen view and hides the custom view before the completion listener is
		// dropped.
		chromeClient.onResumeVideo();
		
        chromeClient.setCompletionListener((MediaPlayer.OnCompletionListener) null);
    }

}
