package com.garrotor.advert.internal.video;

import com.garrotor.advert.internal.AdLog;

/**
 * Resumes a {@link VideoWebView} by giving it focus and resuming it.
 */
public class VideoResumer implements VideoResumeListener {

	@Override
	public void execute(VideoWebView videoWebView) {

		AdLog.debug("Resuming video web view " + videoWebView.hashCode());
		
		// Focus is requested before the web view resumes, in that order.
		videoWebView.requestFocus();
		videoWebView.resumeWebView();
	}

}
