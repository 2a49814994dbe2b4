/*
 * When executed, logs and then walks WebView internals by reflection, going from the WebView field
 * mWebViewCore through mBrowserFrame to the static sConfigCallback. It then empties what that
 * callback holds and clears the static reference. A missing field or a failed access ends the walk
 * silently.
 */
package com.garrotor.advert.internal.video;

import android.webkit.WebView;

import com.garrotor.advert.internal.AdLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VideoMemoryCleaner implements VideoResumeListener {
    @Override
    public void execute(VideoWebView webView) {
        AdLog.debug("Cleaning memory");
        clearWebViewCaches();
    }

    // release static web view references so the web view isn't leaked after destruction
    private void clearWebViewCaches() {
        try {
            // Only the declared types of these fields are used, so no WebView instance is read
            // before the static field below.
            Field webViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
            Class<?> coreClassType = webViewCoreField.getType();

            // WebViewCore
            Field browserFrameField = coreClassType.getDeclaredField("mBrowserFrame");
            Class<?> frameClassType = browserFrameField.getType();

            // sConfigCallback is static, so it is read with get(null); a null value means nothing
            // is held, and the method returns before touching any of its fields.
            Field configCallbackField = frameClassType.getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
            Object configCallback = configCallbackField.get(null);
            if (configCallback == null) {
                return;
            }

            Class<?> configCallbackType = configCallbackField.getType();

            // clear handler list
            Field handlersField = configCallbackType.getDeclaredField("mHandlers");
            handlersField.setAccessible(true);
            Object handlers = handlersField.get(configCallback);
            if (handlers != null) {
                // The cast assumes mHandlers holds an ArrayList; any other type throws
                // ClassCastException, which the outer catch absorbs.
                ArrayList<?> handlerList = (ArrayList<?>) handlers;
                handlerList.clear();
            }

            // null out window manager, clear field
            Field windowManagerField = configCallbackType.getDeclaredField("mWindowManager");
            windowManagerField.setAccessible(true);
            windowManagerField.set(configCallback, null);

            // The static reference is cleared last, after its handler list and window manager have
            // been emptied through it.
            configCallbackField.set(null, null);
        }
        catch (Exception ex) {
            // fail silently
        }
    }

}
