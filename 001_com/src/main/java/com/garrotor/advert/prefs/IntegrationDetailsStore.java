/*
 * Reads integration-check settings from an encoded preference store, with writes going through
 * IntegrationRecord. getSetting decodes a single value by its plain key. The four detail getters
 * instead scan every stored key, decode it, and return the decoded key names that contain a fixed
 * marker text. Like any SettingsBase, the store is opened, version-checked and migrated on
 * construction.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holder of the settings used in integration checks.
 *
 * @see com.garrotor.advert.prefs.SettingsBase
 */
public final class IntegrationDetailsStore extends SettingsBase<IntegrationRecord> {

    IntegrationDetailsStore(@NonNull Context context) {
        super(context, IntegrationRecord.class);
    }

    /**
     * Returns the decoded value, or the empty default when the key is absent or its value cannot
     * be decoded.
     */
    public String getSetting(String key) {
        return getStringValue(key, "", true);
    }

    @NonNull
    public List<String> getDfpDetails() {
        return collectDetails("IntegrationDetailsDatadfp");
    }

    @NonNull
    public List<String> getMopubDetails() {
        return collectDetails("IntegrationDetailsDatamopub");
    }

    @NonNull
    public List<String> getAppNexusDetails() {
        return collectDetails("IntegrationDetailsDataappnexus");
    }

    @NonNull
    public List<String> getVerveDetails() {
        return collectDetails("IntegrationDetailsDataverve");
    }

    @Override
    String getPrefsName() {
        return "IntegrationDetails";
    }

    @Override
    String getPrefsKey() {
        // Current store name. getPrefsName names the old file, read only when migrating from
        // versions below 17.
        return "opedsf890fr";
    }

    /**
     * Returns decoded key names, not their values, in the map's iteration order. The version key
     * "v" is skipped because it is stored unencoded, and keys that decode to null are dropped.
     */
    @NonNull
    private List<String> collectDetails(String matchTextString) {
        List<String> details = new ArrayList<String>();
        Map<String, ?> storeMap = getAll();
        for (String rawKey : storeMap.keySet()) {
            if (rawKey == null |  "v".equals(rawKey)) {
                continue;
            }
            String decryptedKey = decodeKey(rawKey);
            if (decryptedKey != null && decryptedKey.contains(matchTextString)) {
                details.add(decryptedKey);
            }
        }
        return details;
    }

}
