/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

import android.content.Context;
import android.util.Pair;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * An AppNexus ad view: it holds the app's custom keywords and listener.
 */
public class AdView extends FrameLayout {
    private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<>();
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public void clearCustomKeywords() {
        customKeywords.clear();
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return new ArrayList<>(customKeywords);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }
}
