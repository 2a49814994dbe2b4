package com.garrotor.advert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.BaseAdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Ad request payload
 */
public class AdRequest extends BaseAdRequest {

/*
 * Keywords that cannot be used by a app developer
 */
    private static final List<String> reservedKeywords = Arrays.asList("b", "c", "p", "s", "iframe",
            "db", "pm", "dguid", "ip", "ui", "uis", "oui", "ouis", "site", "alv", "cc", "ll", "la", "lacc", "z",
            "ei", "pos", "adunit", "size", "debug",
            "appid", "appver", "hwmdl");

    private boolean inline = false;
    private boolean splash = false;
    private boolean interstitial = false;
    private boolean debug = false;
    private boolean adminModeEnabled = false;
    private boolean limitUserTrackingEnabled = false;

    private String partnerKeyword;
    private List<Category> categories;
    private int displayBlockId;
    private String portalKeyword;
    private String partnerModuleId;
    private String dguid;
    private String deviceIp;

    /**
     * Override uid.
     */
    @Deprecated
    private String overrideUi;

    /**
     * Override uid source.
     */
    @Deprecated
    private String overrideUis;

    /**
     * Ad request token.
     */
    private String requestToken;

    private Hashtable<String, String> customParameters = new Hashtable<String, String>();
    private Hashtable<String, String> extraInfoParams;

    private AdSize adSize = AdSize.BANNER;

    /**
     * Fullscreen ad request size
     */
    private FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;

    /**
     * Optional position field for banners to distinguish different ad slots on the same page.
     */
    private String position;

    private String customQuery;
    private String requestUrl;

    /**
     * Returns the partner (publisher) keyword
     * @return partner keyword
     */
    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    /**
     * Sets the partner (publisher) keyword.
     * @param partnerKeyword
     */
    public void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    /**
     * Returns the set content categories for this app
     * @return content categories
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Sets the content category for this app.
     * @param contentCategoryId content category
     */
    public void setCategory(Category contentCategoryId) {
        this.categories = new ArrayList<Category>(1);
        this.categories.add(contentCategoryId);
    }

    /**
     * Sets content categories. Use only if sub categories are necessary
     * @param contentCategoryIds content categories
     */
    public void setCategories(List<Category> contentCategoryIds) {
        this.categories = contentCategoryIds;
    }

    /**
     * Returns the display block. See {@link #setDisplayBlockId(int)}
     * @return
     */
    public int getDisplayBlockId() {
        return displayBlockId;
    }

    /**
     * Sets the display block for this app.
     * @param displayBlockId
     */
    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    /**
     * Returns the portal keyword for this app. See {@link #setPortalKeyword(String)} for more info.
     * @return
     */
    public String getPortalKeyword() {
        return portalKeyword;
    }

    /**
     * Sets the portal keyword for this app.
     * If omitted app is treated like a generic partner app using portal keyword "anap" or "apad"
     * @param portalKeyword partner's portal to serve from
     */
    public void setPortalKeyword(String portalKeyword) {
        this.portalKeyword = portalKeyword;
    }

    /**
     * Returns the partner module id. See {@link #setPartnerModuleId(String)} for more info
     * @return
     */
    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * Sets the partner's module id if this app is submitted by a partner.
     * @param partnerModuleId
     */
    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /**
     * Returns whether this is a inline ad request
     * @return
     */
    boolean isInline() {
        return inline;
    }

    /**
     * Set true if this is a inline ad request
     * @param inline
     */
    void setInline(boolean inline) {
        this.inline = inline;
    }

    /**
     * Returns whether this is a splash ad request
     * @return
     */
    boolean isSplash() {
        return splash;
    }

    /**
     * Set true if this is a splash ad request
     * @param splash
     */
    void setSplash(boolean splash) {
        this.splash = splash;
    }

    /**
     * Returns whether this is a interstitial ad request
     * @return
     */
    boolean isInterstitial() {
        return interstitial;
    }

    /**
     * Set true if this is a interstitial ad request
     * @param interstitial
     */
    void setInterstitial(boolean interstitial) {
        this.interstitial = interstitial;
    }

    /**
     * Returns whether this ad request is a test ad request
     * @return
     */
    boolean isDebug() {
        return debug;
    }

    /**
     * Set true if this ad request is a test ad request
     * @param debug
     */
    void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns flag to which limits user tracking.
     * @return true if user tracking set to be limited, otherwise false.
     * @see {@link #setLimitUserTrackingEnabled(boolean)}
     */
    public boolean isLimitUserTrackingEnabled() {
        return limitUserTrackingEnabled;
    }

    /**
     * Set flag to limit user tracking. Default is false.
     * @param limitUserTrackingEnabled flag for enabling/disabling
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
        this.limitUserTrackingEnabled = limitUserTrackingEnabled;
    }

    /**
     * Return custom user identifier
     * @return
     */
    public String getDguid() {
        return dguid;
    }

    /**
     * Set custom user identifier
     * @param dguid
     */
    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    @Override
    protected String getUis() {
        String uis = super.getUis();
        // A one-character source gets "r" appended when tracking is limited, so "x" is sent as
        // "xr". Null and longer values pass through unchanged.
        if (uis != null && uis.length() == 1 && isLimitUserTrackingEnabled()) {
            return uis + "r";
        }
        return uis;
    }

    /**
     * Override uid.
     * @param ui
     */
    @Deprecated
    void setOverrideUi(String ui) {
        overrideUi = ui;
    }

    /**
     * Return override uid.
     */
    @Deprecated
    String getOverrideUi() {
        return overrideUi;
    }

    /**
     * Set override uid source.
     * @param uis
     */
    @Deprecated
    void setOverrideUis(String uis) {
        overrideUis = uis;
    }

    /**
     * Return override uid source.
     */
    @Deprecated
    String getOverrideUis() {
        return overrideUis;
    }
    
    /**
     * Set current request's token.
     * @param requestToken as String
     */
    void setRequestToken(String requestToken){
        this.requestToken = requestToken;
    }
    
    /**
     * Get current request's token.
     * @return current request's token as String.
     */
    String getRequestToken(){
        return this.requestToken;
    }

    /**
     * @return Returns the user device IP address.
     */
    public String getDeviceIp() {
        return deviceIp;
    }

    /**
     * Set user devices IP address
     * @param deviceIp
     */
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * This method will fail if the key already in use by the SDK
     *
     * @param key custom key
     * @param value custom value
     * @return false if the key is already in use by the SDK
     */
    public boolean addCustomParameter(String key, String value) {
        // Only the key is checked, and a null key throws from toLowerCase. A repeated key replaces
        // the earlier value, so each key is sent once.
        if (isValidCustomKey(key)) {
            customParameters.put(key, value);
            return true;
        } else {
            AdLog.warn("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
            return false;
        }
    }

    /**
     * Check if the key is usable by developer or not
     * @param key
     * @return true if the key is allowed, otherwise false
     */
    public static boolean isValidCustomKey(String key) {
        // The check ignores case, so "Site" and "SITE" are rejected like "site".
        return !reservedKeywords.contains(key.toLowerCase());
    }

    public Hashtable<String, String> getExtraInfoParams() {
        return extraInfoParams;
    }

    public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {
        this.extraInfoParams = extraInfoParams;
    }

    AdSize getAdSize() {
        return adSize;
    }

    void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Fullscreen ad size
     * @return Ad size
     */
    FullscreenAdSize getFullscreenAdSize() {
        return fullscreenAdSize;
    }

    void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        this.fullscreenAdSize = fullscreenAdSize;
    }

    /**
     * Get the position field for banners to distinguish different ad slots on the same page
     * @return Position
     */
    public String getPosition() {
        return position;
    }

    /**
     * Set the position field for banners to distinguish different ad slots on the same page
     * @param position
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Return AdminMode state
     */
    public boolean isAdminModeEnabled() {
        return adminModeEnabled;
    }

    /**
     * Set AdminMode state. When enabled, the custom query is appended to the request URL
     * @param enabled
     */
    public void setAdminModeEnabled(boolean enabled) {
        this.adminModeEnabled = enabled;
    }

    /**
     * Return AdminMode's query
     */
    public String getCustomQuery() {
        return customQuery;
    }

    /**
     * Set AdminMode query
     * @param query
     */
    public void setCustomQuery(String query) {
        this.customQuery = query;
    }

    /**
     * Get actual request url
     * @return
     */
    String getRequestUrl() {
        // Stays null until createRequest has run. After that it holds the URL that was actually
        // sent, including any admin query.
        return requestUrl;
    }

    /**
     * Create a request
     * @param baseUrl           Base request URL
     * @param requestId         Unique impression request id
     * @param context           Context
     * @return
     */
    public HttpUriRequest createRequest(String baseUrl, String requestId, Context context) {

        // The base URL's own query is kept. Required parameters already present there need not be
        // set on this object.
        Uri baseUri = Uri.parse(baseUrl);

        Uri.Builder builder = baseUri.buildUpon();
        AdLog.debug("Creating a ad request with base url:" + baseUrl);

        String contentCategory = null;
        // Category ids are joined with commas, so ids 1 and 5 give "1,5". A null or empty list
        // leaves "c" unset, which throws below unless the base URL already has "c".
        if (categories != null && categories.size() > 0) {
            boolean first = true;
            StringBuilder catSb = new StringBuilder();
            for (Category category : categories) {
                if (first)
                    first = false;
                else
                    catSb.append(",");

                catSb.append(category.getId());
            }
            contentCategory = catSb.toString();
        }

        String displayBlock = null;
        // Zero means no display block, so "db" is omitted for it.
        if (displayBlockId != 0) {
            displayBlock = String.valueOf(this.displayBlockId);
        }

        String p = null;
        if (portalKeyword != null) {
            p = portalKeyword;
        }

        // The device-based default is used only when no keyword was set and the base URL has no
        // "p". This keeps an explicit or preset portal from being replaced.
        if (p == null && baseUri.getQueryParameter("p") == null) {
            p = AdUtils.isTablet(context) ? "apad" : "anap";
        }

        // Each of these throws IllegalArgumentException if its value is null or empty and the base
        // URL lacks that parameter. "b" is checked first, so a missing partner keyword is reported
        // before other gaps.
        appendRequiredParameter(baseUri, builder, "b", partnerKeyword, "Missing publisher keyword");
        appendRequiredParameter(baseUri, builder, "c", contentCategory, "Missing content category id");
        appendRequiredParameter(baseUri, builder, "p", p, "Missing portal keyword");
        appendRequiredParameter(baseUri, builder, "s", requestId, "Impression request identifier");

        builder.appendQueryParameter("iframe", "false");

        if (displayBlock != null) {
            builder.appendQueryParameter("db", displayBlock);
        }

        if (partnerModuleId != null) {
            builder.appendQueryParameter("pm", partnerModuleId);
        }

        if (dguid != null) {
            builder.appendQueryParameter("dguid", dguid);
        }
        
     // If IP specified, append deviceIp param to request URL
        if ( deviceIp != null ) {
            builder.appendQueryParameter("ip", deviceIp);
        }

        String ui = getUi();
        String uis = getUis();
        // The id and its source are sent together or not at all.
        if (ui != null && uis != null) {
            builder.appendQueryParameter("ui", ui);
            builder.appendQueryParameter("uis", uis);
        }

        // Override UI parameters are sent only until the cutoff date
        if (overrideUi != null && overrideUis != null && isBeforeCutoffDate()) {
            builder.appendQueryParameter("oui", overrideUi);
            builder.appendQueryParameter("ouis", overrideUis);
        }

        String extraSiteInfo = getCurrentDeviceInfo(context);
        builder.appendQueryParameter("site", extraSiteInfo);

        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));
        builder.appendQueryParameter("hwmdl", getDeviceInfo(context));

        String alv = getCurrentLibraryVersion();
        if (alv != null) {
            builder.appendQueryParameter("alv", alv);
        }

        builder.appendQueryParameter("cc", "2");

        // A location takes precedence over a postal code. Age and accuracy are sent only together
        // with "ll".
        if (location != null) {
            builder.appendQueryParameter("ll", encodeLocation(location));
            if (hasLocationAge())
                builder.appendQueryParameter("la", String.valueOf(getLocationAge()));

            if (hasLocationAccuracy())
                builder.appendQueryParameter("lacc", String.valueOf(getLocationAccuracy()));
        } else if (postal != null) {
            builder.appendQueryParameter("z", postal);
        }

        // Entries are joined as "key=value;". A position of "top" plus an entry a=1 gives
        // "pos=top;a=1;". Hashtable iteration order is unspecified, so entry order can vary
        // between requests.
        String extraInfo = "";

        if (position != null)
            extraInfo += String.format("%s=%s;", "pos", position);

        if (extraInfoParams != null) {
            for (Map.Entry<String, String> entry : extraInfoParams.entrySet()) {
                extraInfo += String.format("%s=%s;",
                        entry.getKey(), entry.getValue());
            }
        }

        if (extraInfo.length() > 0) {
            builder.appendQueryParameter("ei", extraInfo);
        }

        // Only the first true flag applies, in this order: inline, splash, interstitial. A plain
        // BANNER sends no size.
        if (isInline()) {
            builder.appendQueryParameter("pos", "inline");
        } else if (isSplash()) {
            builder.appendQueryParameter("adunit", "splash");
            builder.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
        } else if (isInterstitial()) {
            // PHONE selects the "inter" unit and every other fullscreen size selects "tinter".
            builder.appendQueryParameter("adunit",
                    (fullscreenAdSize == FullscreenAdSize.PHONE ? "inter" : "tinter"));
            builder.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
        } else if (adSize != AdSize.BANNER) {
            builder.appendQueryParameter("size", adSize.getAdRequestValue());
        }

        if (isDebug()) {
            // Send test ad parameter for debug requests
            builder.appendQueryParameter("debug", "true");
        }

        // This log line is written before custom parameters and the admin query are added, so it
        // shows neither.
        if (AdLog.isDebug())
            AdLog.debug("Requesting ad with " + builder.toString());

        // Custom parameters go last, after all SDK parameters.
        if (customParameters.size() > 0) {
            for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        // The admin query is appended to the finished string rather than through the builder. It
        // is therefore sent exactly as given, without encoding.
        this.requestUrl = builder.toString();

        if (isAdminModeEnabled() && !TextUtils.isEmpty(customQuery)) {
            // Every "?" is removed and the query is joined with "&" unless it already starts with
            // one. Both "?a=1" and "&a=1" end up as "&a=1". The cleaned value is also stored back
            // into customQuery.
            customQuery = customQuery.replaceAll("\\?", "");
            String delimiter = customQuery.startsWith("&") ? "" : "&";
            this.requestUrl += delimiter + customQuery;
        }

        HttpGet httpGet = new HttpGet(requestUrl);
        httpGet.setHeader("User-Agent", AdUtils.getUserAgent());

        return  httpGet;
    }

    /**
     * A non-empty value is always appended. A null or empty value is accepted only when the parsed
     * base URL already has the parameter; otherwise this throws with the given message.
     */
    private void appendRequiredParameter(Uri parsed, Uri.Builder builder, String name, String value, String message) {
        if (value != null && value.length() != 0) {
            builder.appendQueryParameter(name, value);
            return;
        }

        if (parsed.getQueryParameter(name) != null) {
            return;
        }

        throw new IllegalArgumentException(message);
    }

    /**
     * Returns true while the current time is before the override cutoff date
     * (1 August 2014, GMT).
     */
    private boolean isBeforeCutoffDate() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Calendar months are zero-based, so the month argument counts from 0.
        cal.set(2014, 07, 1, 0, 0, 0);
        // Both times are truncated to whole seconds before comparing. At exactly the cutoff second
        // the result is false.
        long to = cal.getTime().getTime() / 1000;
        long from = new Date().getTime()/1000;

        long seconds = to - from;
        return seconds > 0;
    }

}
