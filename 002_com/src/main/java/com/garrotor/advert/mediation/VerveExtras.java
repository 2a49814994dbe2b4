package com.garrotor.advert.mediation;

import android.location.Location;

import com.google.ads.mediation.NetworkExtras;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.AdLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * <code>VerveExtras</code> implements the Google NetworkExtras AdMob adaptor.
 * It holds the Verve network specific extras and turns them into an ad request.
 * </p>
 */
public class VerveExtras implements NetworkExtras {
  /**
   * Constant label naming this network's extras.
   */
  public static final String EXTRAS_LABEL = "Verve Ad Network";

  private String partnerKeyword;
  private Category contentCategoryId;
  /**
   * Zero, or any value that is not positive, is treated as unset and left out of the request.
   */
  private int blockId;
  private String siteId;
  /**
   * Defaults to false and is always copied into the request.
   */
  private boolean rdid = false;
  private String dguid;
  private String placementLevel;
  private String geoCode;
  private String deviceip;
  private Location location;

  private Hashtable<String, String> httpDeviceInfoParams;

  /**
   * Obtains partner keyword
   */
  @Deprecated
  public String getPartnerKeyword() {
    // validateExtras requires this keyword to be non-empty. It is not put into the AdRequest; the
    // banner and interstitial pass it to setAdKeyword instead.
    return partnerKeyword;
  }

  /**
   * Sets Parner keyword
   * @param partnerKeyword string representing partner ID.
   */
  @Deprecated
  public void setPartnerKeyword(final String partnerKeyword) {
    this.partnerKeyword = partnerKeyword;
  }

  /**
   * Obtains content category
   * @see AdRequest#setCategory(Category)
   */
  public Category getCategory() {
    return contentCategoryId;
  }

  /**
   * Sets content category
   * @param contentCategoryId category.
   * @see AdRequest#setCategory(Category)
   */
  public void setCategory(final Category contentCategoryId) {
    this.contentCategoryId = contentCategoryId;
  }

  /**
   * Obtains Verve display block. Zero value means that blockId is not set
   * @see AdRequest#setDisplayBlockId(int)
   */
  public int getDisplayBlockId() {
    return blockId;
  }

  /**
   * Sets Verve Display block ID.
   * @param blockId block ID.
   * @see AdRequest#setDisplayBlockId(int)
   */
  public void setDisplayBlockId(final int blockId) {
    this.blockId = blockId;
  }

  /**
   * Obtains partner module ID
   * @see AdRequest#setPartnerModuleId(String)
   */
  public String getPartnerModuleId() {
    return siteId;
  }

  /**
   * Sets partner module ID
   * @param siteId partner module ID.
   * @see AdRequest#setPartnerModuleId(String)
   */
  public void setPartnerModuleId(final String siteId) {
    this.siteId = siteId;
  }

  /**
   * Obtains limit user tracking flag
   * @see AdRequest#setLimitUserTrackingEnabled(boolean)
   */
  public boolean isLimitUserTrackingEnabled() {
    return rdid;
  }

  /**
   * Sets limit user tracking mode
   * @param rdid limit user tracking flag.
   * @see AdRequest#setLimitUserTrackingEnabled(boolean)
   */
  public void setLimitUserTrackingEnabled(boolean rdid) {
    this.rdid = rdid;
  }

  /**
   * Obtains DGUID
   * @see AdRequest#setDguid(String)
   */
  public String getDguid() {
    return dguid;
  }

  /**
   * Sets DGUID
   * @param dguid DGUID.
   * @see AdRequest#setDguid(String)
   */
  public void setDguid(String dguid) {
    this.dguid = dguid;
  }

  /**
   * Obtains Device IP
   * @see AdRequest#setDeviceIp(String)
   */
  public String getDeviceIp() {
    return deviceip;
  }

  /**
   * Sets DeviceIP
   * @param deviceip Device IP address in format x.x.x.x.
   * @see AdRequest#setDeviceIp(String)
   */
  public void setDeviceIp(String deviceip) {
    this.deviceip = deviceip;
  }

  /**
   * Obtains extra information parameters
   * @see AdRequest#setExtraInfoParams(Hashtable)
   */
  public Hashtable<String, String> getExtraInfoParams() {
    // Returns the stored table itself, so changes made by the caller reach later requests.
    return httpDeviceInfoParams;
  }

  /**
   * Never null, so createAdRequest can iterate it without a check.
   */
  private Hashtable<String, String> customParams = new Hashtable<String, String>();

    /**
     * Adds custom parameter
     *
     * @param key   parameter key
     * @param value parameter value
     * @return boolean success flag
     * @see AdRequest#addCustomParameter(String, String)
     */
    public boolean addCustomParameter(final String key, final String value) {
        // A key reserved by the SDK is rejected and false is returned. A repeated key overwrites
        // its earlier value, and a null value makes Hashtable throw NullPointerException.
        if (AdRequest.isValidCustomKey(key)) {
            customParams.put(key, value);
            return true;
        }

        AdLog.warn("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
        return false;
    }

    /**
     * Sets additional extended information
     *
     * @param httpDeviceInfoParams key/value pairs.
     * @see AdRequest#setExtraInfoParams(Hashtable)
     */
    public void setExtraInfoParams(Hashtable<String, String> httpDeviceInfoParams) {
        // Stores the given reference, not a copy.
        this.httpDeviceInfoParams = httpDeviceInfoParams;
    }

    /**
     * Gets Geo code
     *
     * @return Geo code
     * @see AdRequest#setPosition(String)
     */
    public String getPosition() {
        return geoCode;
    }

    /**
     * Sets Geo code
     *
     * @param geoCode string to use as Geo code.
     * @see AdRequest#setPosition(String)
     */
    public void setPosition(String geoCode) {
        this.geoCode = geoCode;
    }

    /**
     * Gets Zip/Postal code
     *
     * @return Zip/Postal code
     * @see AdRequest#setPostal(String)
     */
    public String getPostal() {
        // The postal value is held in the field placementLevel.
        return placementLevel;
    }

    /**
     * Sets Zip/Postal code
     *
     * @param placementLevel string to use as Zip/Postal code.
     * @see AdRequest#setPostal(String)
     */
    public void setPostal(String placementLevel) {
        this.placementLevel = placementLevel;
    }

    /**
     * Gets Device location
     *
     * @return Device location
     * @see AdRequest#setLocation(Location)
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Sets Device location
     *
     * @param location Device location.
     * @see AdRequest#setLocation(Location)
     */
    public void setLocation(Location location) {
        this.location = location;
    }

  /**
   * Create base AdRequest instance for the network extras
   * @return AdRequest instance with parameters set.
   */
  public AdRequest createAdRequest() {
    // Builds a new request on each call. Every null field is skipped, as is a blockId that is not
    // positive, so the AdRequest keeps its own default; e.g. blockId 0 is skipped and 42 is set.
    final AdRequest res = new AdRequest();
    if (contentCategoryId != null) {
        res.setCategory(contentCategoryId);
    }

    if (blockId > 0) {
        res.setDisplayBlockId(blockId);
    }

    if (siteId != null) {
        res.setPartnerModuleId(siteId);
    }

    // Always set, so false is also sent explicitly.
    res.setLimitUserTrackingEnabled(rdid);

    if (dguid != null) {
        res.setDguid(dguid);
    }

    if (deviceip != null) {
      res.setDeviceIp(deviceip);
    }

    // Each pair is passed through the request's own addCustomParameter.
    if (customParams.size() > 0) {
        for (Map.Entry<String, String> pair : customParams.entrySet()) {
            res.addCustomParameter(pair.getKey(), pair.getValue());
    }
    }

    if (httpDeviceInfoParams != null) {
        res.setExtraInfoParams(httpDeviceInfoParams);
    }

    if (geoCode != null) {
        res.setPosition(geoCode);
    }

    if (placementLevel != null) {
        res.setPostal(placementLevel);
    }

    if (location != null) {
        res.setLocation(location);
    }

    return res;
  }
}
