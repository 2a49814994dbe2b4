/*
 * Maps the full names of old mediation adapter classes to the names of the classes that replace
 * them, and logs one warning when asked about a class found in that table. warnDeprecatedClass
 * does the lookup. findNetworkName works out the network label by checking which network-name
 * string resource appears inside the replacement name. The table is built once in a static
 * initializer and is only read after that.
 */
package com.garrotor.advert.mediation;

import android.content.Context;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Silences the serialVersionUID warning caused by the anonymous HashMap subclass below.
 */
@SuppressWarnings("serial")
class DeprecatedAdapterWarner {

    /**
     * Keys are old class names and values are replacement names. Several keys can share one
     * replacement; for example, both banner keys in the second group map to the same class.
     */
    private static final Map<String, String> adapterMappings = new HashMap<String, String>() {
        {
            // DFP
            put("com.garrotor.advert.mediation.VerveCustomEventBanner",
                    "com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android");
            put("com.garrotor.advert.mediation.VerveCustomEventInterstitial",
                    "com.garrotor.advert.mediation.VWDFPCustomEventInterstitial_Android");

            // MoPub
            put("com.mopub.mobileads.VerveBanner",
                    "com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android");
            put("com.mopub.mobileads.VerveBannerAlt",
                    "com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android");
            put("com.mopub.mobileads.VerveInterstitial",
                    "com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android");
            put("com.mopub.mobileads.VerveInterstitialAlt",
                    "com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android");
        }
    };

    static void warnDeprecatedClass(Context context, Class clazz) {
        // Compares exact names in a linear scan. A class that is not in the table logs nothing,
        // and break stops at the first match.
        for (Map.Entry<String, String> entry : adapterMappings.entrySet()) {
            if (clazz.getName().equals(entry.getKey())) {
                VerveLog.warn(context.getString(R.string.warning_mediation_deprecatedClasses,
                        clazz.getName(), findNetworkName(context, entry.getValue()), entry.getValue()));
                break;
            }
        }
    }

    private static String findNetworkName(Context context, String adapterName) {
        if (adapterName.contains(context.getString(R.string.ad_network_dfp))) {
            return context.getString(R.string.ad_network_dfp);
        }
        if (adapterName.contains(context.getString(R.string.ad_network_moPub))) {
            return context.getString(R.string.ad_network_moPub);
        }
        if (adapterName.contains(context.getString(R.string.ad_network_appNexus))) {
            return context.getString(R.string.ad_network_appNexus);
        }
        // Resource names are checked in a fixed order, so a name that contains more than one of
        // them gets the first. The literal "adapters" is returned when none match.
        return "adapters";
    }
}
