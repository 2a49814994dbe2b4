/*
 * Clears a static configuration callback in the older WebView core by reflection. It reaches the
 * browser frame class through the declared types of WebView's core field, empties the callback's
 * handler list, nulls its window manager and finally clears the static field. A null callback
 * means there is nothing to do, and any failure is swallowed.
 */
package com.garrotor.advert.internal.webvideo;

import android.webkit.WebView;

import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Fix for API < 11
 *
 */
public class VideoWebViewCleanMemoryAPI8 implements VideoWebViewTask {

	@Override
	public void process(VideoWebView webView) {
		Logger.logDebug("Cleaning memory");
		clearStaticConfigCallback();
	}
	
	private void clearStaticConfigCallback() {
		try {
			// access the static sConfigCallback of the browser frame
			Class<?> webViewCoreClass = WebView.class.getDeclaredField("mWebViewCore").getType();
			Class<?> browserFrameClass = webViewCoreClass.getDeclaredField("mBrowserFrame").getType();
			Field sConfigCallbackField = browserFrameClass.getDeclaredField("sConfigCallback");
			sConfigCallbackField.setAccessible(true);
			
			Object sConfigCallback = sConfigCallbackField.get(null);
			
			if(sConfigCallback == null) {
				return;
			}
			
			Class<?> configCallbackClass = sConfigCallbackField.getType();
			Field mHandlersField = configCallbackClass.getDeclaredField("mHandlers");
			mHandlersField.setAccessible(true);
			
			// The list is emptied in place, so any other holder of the same list sees it empty.
			Object mHandlersField2 = mHandlersField.get(sConfigCallback);
			
			if(mHandlersField2 != null) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> mHandlersArrayList = (ArrayList<Object>)mHandlersField2;
				mHandlersArrayList.clear();
			}
			
			Field mWindowManagerField = configCallbackClass.getDeclaredField("mWindowManager");
			mWindowManagerField.setAccessible(true);
			mWindowManagerField.set(sConfigCallback, null);
			
			// The static field is cleared last, after the callback's own references are dropped.
			sConfigCallbackField.set(null, null);
		} catch (Exception e) { }
	}
}
