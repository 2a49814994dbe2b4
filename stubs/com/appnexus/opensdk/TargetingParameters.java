/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

import android.util.Pair;

import java.util.ArrayList;

/**
 * The targeting the app set on the AppNexus ad view, handed to a mediated ad.
 */
public class TargetingParameters {
    private final ArrayList<Pair<String, String>> customKeywords;

    public TargetingParameters(ArrayList<Pair<String, String>> customKeywords) {
        this.customKeywords = customKeywords;
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
