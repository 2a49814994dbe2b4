/*
 * Parses measurement and viewability settings from JSON into six flags, three strings and two key
 * lists, each read with a built-in default. parse fills every field once during construction, and
 * the getters afterwards only read them. equals and hashCode both cover all eleven fields.
 */
package com.garrotor.advert.config;

import java.util.List;

/**
 * Moat config.
 *
 */
public class MoatConfig extends BaseConfig {

    /**
     * Default slicer key names, passed to getStringList for moat_video_slicer_keys; being public,
     * other classes can read them too.
     */
    public static final String[] MOAT_SLICER_KEYS = new String[] { "zMoatVERVEPortal", "zMoatVERVESupply", "zMoatVERVEPartner" };
    /**
     * Default level key names, passed to getStringList for moat_video_level_keys.
     */
    public static final String[] MOAT_LEVEL_KEYS = new String[] { "zMoatVERVEAdvertiser", "zMoatVERVECampaign",
            "zMoatVERVEFlight", "zMoatVERVECreative" };

    /**
     * The moat and ias flags are read independently of the other flags, and nothing in this class
     * gates one flag on another.
     */
    private boolean moat;
    private boolean ias;
    private boolean moatDisplayViewability;
    private boolean moatVideoViewability;
    private boolean adSessionOptimization;
    private boolean adSessionFallback;
    private String moatVideoPartnerCode;
    private String moatVerveKeyValue;
    private List<String> moatVideoSlicerKeys;
    private List<String> moatVideoLevelKeys;
    private String moatVideoVendorId;

    MoatConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        // Of the six flags only ad_session_optimization defaults to false; the other five default
        // to true.
        moat = JsonUtils.getBoolean(json, "moat", true);
        ias = JsonUtils.getBoolean(json, "ias", true);
        adSessionOptimization = JsonUtils.getBoolean(json, "ad_session_optimization", false);
        adSessionFallback = JsonUtils.getBoolean(json, "ad_session_fallback", true);
        moatDisplayViewability = JsonUtils.getBoolean(json, "moat_display_viewability", true);
        moatVideoViewability = JsonUtils.getBoolean(json, "moat_video_viewability", true);
        // equals and hashCode call methods on these string and list fields without null checks, so
        // they expect parse to have left each of them non-null.
        moatVideoPartnerCode = JsonUtils.getString(json, "moat_video_partner_code",
                false, "YOUR_MOAT_PARTNER_CODE");
        moatVerveKeyValue = JsonUtils.getString(json, "moat_verve_partner_key_value",
                false, "moatPartnerKey/zMoatVERVEPc");
        // Both key lists take the public arrays above as their defaults.
        moatVideoSlicerKeys = JsonUtils.getStringList(json, "moat_video_slicer_keys", false, MOAT_SLICER_KEYS);
        moatVideoLevelKeys = JsonUtils.getStringList(json, "moat_video_level_keys", false, MOAT_LEVEL_KEYS);
        moatVideoVendorId = JsonUtils.getString(json, "moat_video_vendor_id", false, "Moat");
    }

    /**
     * @return whether Moat is enabled.
     */
    public boolean isMoat() {
        return moat;
    }

    /**
     * @return whether IAS is enabled.
     */
    public boolean isIas() {
        return ias;
    }

    /**
     * @return whether ad session optimization is enabled.
     */
    public boolean isAdSessionOptimization() {
        return adSessionOptimization;
    }

    /**
     * @return whether ad session fallback is enabled.
     */
    public boolean isAdSessionFallback() {
        return adSessionFallback;
    }

    /**
     * @return whether Moat display viewability is enabled.
     */
    public boolean isMoatDisplayViewability() {
        return moatDisplayViewability;
    }

    /**
     * @return whether moat video viewability is enabled.
     */
    public boolean isMoatVideoViewability() {
        return moatVideoViewability;
    }

    /**
     * @return Moat video Partner code.
     */
    public String getMoatVideoPartnerCode() {
        return moatVideoPartnerCode;
    }

    /**
     * @return List of Moat video slicer keys.
     */
    public List<String> getMoatVideoSlicerKeys() {
        return moatVideoSlicerKeys;
    }

    /**
     * @return List of Moat video level keys.
     */
    public List<String> getMoatVideoLevelKeys() {
        return moatVideoLevelKeys;
    }

    /**
     * @return Moat vendor ID.
     */
    public String getMoatVideoVendorId() {
        return moatVideoVendorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class match means an instance of a subclass is not equal to a plain
        // MoatConfig.
        if (o == null || getClass() != o.getClass()) return false;
        MoatConfig that = (MoatConfig) o;
        // String and list fields are compared by value. Two instances parsed from differently
        // written JSON are therefore equal when their effective values match.
        return adSessionOptimization == that.adSessionOptimization &&
                adSessionFallback == that.adSessionFallback &&
                moatDisplayViewability == that.moatDisplayViewability &&
                moatVideoViewability == that.moatVideoViewability &&
                moatVideoPartnerCode.equals(that.moatVideoPartnerCode) &&
                moatVerveKeyValue.equals(that.moatVerveKeyValue) &&
                moatVideoVendorId.equals(that.moatVideoVendorId) &&
                moatVideoSlicerKeys.equals(that.moatVideoSlicerKeys) &&
                moatVideoLevelKeys.equals(that.moatVideoLevelKeys) &&
                moat == that.moat &&
                ias == that.ias;
    }

    @Override
    public int hashCode() {
        // Folds the six flags as 1 or 0, then the five reference fields, with the multiplier 31.
        // The set of fields matches what equals compares.
        int result = (moat ? 1 : 0);
        result = 31 * result + (ias ? 1 : 0);
        result = 31 * result + (adSessionOptimization ? 1 : 0);
        result = 31 * result + (adSessionFallback ? 1 : 0);
        result = 31 * result + (moatDisplayViewability ? 1 : 0);
        result = 31 * result + (moatVideoViewability ? 1 : 0);
        result = 31 * result + moatVideoPartnerCode.hashCode();
        result = 31 * result + moatVerveKeyValue.hashCode();
        result = 31 * result + moatVideoVendorId.hashCode();
        result = 31 * result + moatVideoSlicerKeys.hashCode();
        result = 31 * result + moatVideoLevelKeys.hashCode();
        return result;
    }
}
