/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads ad tags. Each request is fetched on its own thread; its AdsManager, or the error, is
 * handed to the listeners on the main thread.
 */
public class AdsLoader {
    /**
     * Gets the AdsManager of each ad tag loaded.
     */
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ImaSdkSettings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    AdsLoader(ImaSdkSettings settings) {
        this.settings = settings;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Tells the SDK the content has ended. Only pre-rolls are played here, so nothing follows it.
     */
    public void contentComplete() {
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdsManager manager = null;
                String error;
                try {
                    List<String> impressions = new ArrayList<>();
                    String mediaUrl = load(request.getAdTagUrl(), impressions);
                    if (mediaUrl == null) {
                        error = "no video MediaFile in the ad tag";
                    } else {
                        error = null;
                        manager = new AdsManager(request.getAdDisplayContainer(), mediaUrl, impressions);
                    }
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    error = "ad tag not loaded: " + e;
                }
                deliver(manager, error);
            }
        }, "ima-ads-loader").start();
    }

    private void deliver(final AdsManager manager, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(manager);
                    for (AdsLoadedListener listener : loadedListeners) {
                        listener.onAdsManagerLoaded(event);
                    }
                } else {
                    AdErrorEvent event = new AdErrorEvent(error);
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(event);
                    }
                }
            }
        });
    }

    /**
     * Fetches the VAST document; returns the first video MediaFile's URL (null if none) and adds
     * the Impression URLs to impressions.
     */
    private String load(String adTagUrl, List<String> impressions) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (settings.getLanguage() != null) {
            connection.setRequestProperty("Accept-Language", settings.getLanguage());
        }
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String mediaUrl = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Impression".equals(parser.getName())) {
                    impressions.add(parser.nextText().trim());
                } else if ("MediaFile".equals(parser.getName()) && mediaUrl == null) {
                    String type = parser.getAttributeValue(null, "type");
                    if (type == null || type.startsWith("video/")) {
                        mediaUrl = parser.nextText().trim();
                    }
                }
            }
            return mediaUrl;
        } finally {
            connection.disconnect();
        }
    }
}
