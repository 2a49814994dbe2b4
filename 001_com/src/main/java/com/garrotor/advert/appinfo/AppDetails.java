/*
 * Holds one snapshot of app details as nullable fields and turns it into a JSON object that
 * contains only the non-null fields. The collector fills the fields and then calls toJson once.
 * Some JSON keys differ in case from the field names: targetApiLevel is written as targetAPILevel,
 * minApiLevel as minAPILevel, and additionalSdks as additionalSDKs.
 */
package com.garrotor.advert.appinfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AppDetails extends JsonPayload {
    /**
     * Defaults to the current time in whole seconds since the epoch, so 5999 ms gives "5". The
     * collector may replace it with a stored timestamp.
     */
    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    String name;
    String appVersion;
    String sdkVersion;
    List<String> additionalSdks;
    String insecureTrafficAllowed;
    String googlePlayServicesVersion;
    String targetApiLevel;
    String minApiLevel;
    List<String> permissions;
    List<String> progLanguages;

    @Override
    protected JSONObject toJson() throws Exception {
        JSONObject ap = new JSONObject();
        if (timestamp != null) {
            ap.put("timestamp", timestamp);
        }
        if (name != null) {
            ap.put("name", name);
        }
        if (appVersion != null) {
            ap.put("appVersion", appVersion);
        }
        if (sdkVersion != null) {
            ap.put("sdkVersion", sdkVersion);
        }
        JSONArray sdks = null;
        if (additionalSdks != null) {
            sdks = new JSONArray();
            for (String as : additionalSdks) {
                // Only the first two colon-separated parts are used, so "Foo:1.2" gives name Foo
                // and version 1.2. Any third part is ignored.
                String[] parts = as.split(":");
                JSONObject sdk = new JSONObject();
                sdk.put("name", parts[0]);
                // entries without a version part get "N/A"
                sdk.put("version", parts.length > 1 ? parts[1] : "N/A");
                sdks.put(sdk);
            }
        }
        if (sdks != null) {
            ap.put("additionalSDKs", sdks);
        }
        if (insecureTrafficAllowed != null) {
            ap.put("insecureTrafficAllowed",  insecureTrafficAllowed);
        }
        if (googlePlayServicesVersion != null) {
            ap.put("googlePlayServicesVersion", googlePlayServicesVersion);
        }
        if (targetApiLevel != null) {
            ap.put("targetAPILevel", targetApiLevel);
        }
        if (minApiLevel != null) {
            ap.put("minAPILevel", minApiLevel);
        }
        // A non-null but empty list still writes an empty array, while a null list leaves the key
        // out; the same holds for additionalSdks and progLanguages.
        JSONArray prms = null;
        if (permissions != null) {
            prms = new JSONArray();
            for (String prm : permissions) {
                prms.put(prm);
            }
        }
        if (prms != null) {
            ap.put("permissions", prms);
        }
        JSONArray progLangs = null;
        if (progLanguages != null) {
            progLangs = new JSONArray();
            for (String pl : progLanguages) {
                progLangs.put(pl);
            }
        }
        if (progLangs != null) {
            ap.put("progLanguages", progLangs);
        }
        return ap;
    }
}
