/*
 * Chooses version-specific video classes from the running API level, so callers never branch on
 * Build.VERSION themselves. Each method checks from the newest range down and returns the first
 * match.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Context;
import android.os.Build;

public class VideoFactory {
    /**
     * API 19 and up gets VideoHandlerInlineVideos, API 11 to 18 gets
     * VideoHandlerInlineVideos11_18, and older devices get VideoHandlerOldAndroids; context is not
     * used.
     */
    static VideoHandler createInlineHandler(Context context, VideoWebView videoWebView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new VideoHandlerInlineVideos(videoWebView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new VideoHandlerInlineVideos11_18(videoWebView);
        }

        return new VideoHandlerOldAndroids(videoWebView);
    }

    /**
     * Only the handler for levels below API 19 also receives the context.
     */
    static VideoHandler createFullscreenHandler(Context context, VideoWebChromeClient client) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new VideoHandlerFullscreenBelowKitkat(context, client);
        }

        return new VideoHandlerFullscreen(client);
    }

    /**
     * API 16 to 18 and API 11 to 15 both get VideoWebChromeClient11_15. For example, API 17 passes
     * the second check and API 13 the third, while API 8 falls through to VideoWebChromeClient8.
     */
    static VideoWebChromeClientProvider createChromeClientProvider(VideoWebChromeClient webChromeClient) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new VideoWebChromeClient19(webChromeClient);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new VideoWebChromeClient11_15(webChromeClient);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new VideoWebChromeClient11_15(webChromeClient);
        }

        return new VideoWebChromeClient8(webChromeClient);
    }

    /**
     * API 16 and up gets VideoContext16_18.
     */
    static VideoContext createVideoContext(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new VideoContext(context);
        }

        return new VideoContext16_18(context);
    }
}
