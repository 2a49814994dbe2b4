package com.garrotor.advert;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.gimbal.GimbalWrapper;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Contains information about an advertisement request to {@link AdView} or {@link FullscreenAdView}
 */
public class AdRequest extends BaseRequest {
    /**
     * Always sent as "sc"; because it is non-empty, the required-parameter check for "sc" never
     * throws.
     */
    private static final String securityId = "x";

    /**
     * Contains all the parameter keys reserved for use by the SDK. None of them can be used as custom keys.
     */
    private static final List<String> reservedKeys = Arrays.asList("b", "c", "p", "s",
            "iframe", "db", "pm", "dguid", "ip", "ui", "uis", "oui", "ouis", "site", "alv", "cc", "ll", "la", "lacc", "z",
            "ei", "pos", "adunit", "size", "debug", "appid", "appver", "hwmdl", "sc");

    // Request params
    private String partnerKeyword; // "b" parameter
    /**
     * Sent comma-joined as "c"; null and an empty list are both treated as missing.
     */
    private List<Category> categories; // "c" parameter
    /**
     * 0 means unset; createRequest sends "db" only for non-zero values.
     */
    private int displayBlockId; // "db" parameter
    /**
     * When null and the base URL has no "p", createRequest falls back to a tablet or handset
     * default.
     */
    private String portalKeyword; // "p" parameter

    private String partnerModuleId; // "pm" parameter
    /**
     * inlineEnabled, splashEnabled and interstitialEnabled pick the ad unit in createRequest, in
     * that order of precedence.
     */
    private boolean inlineEnabled = false;
    private boolean splashEnabled = false;
    private boolean interstitialEnabled = false;
    private boolean debugEnabled = false;
    private boolean adminModeEnabled = false;
    private boolean limitUserTrackingEnabled = false;
    private String dguid;

    private String deviceIp; // "ip" parameter

    /**
     * Override identifiers, sent as "oui" and "ouis" only before the cutoff date.
     */
    private String oui;
    private String ouis;
    private String extraId;

    // Custom parameters which are appended after the SDK's own parameters
    private Hashtable<String, String> customParams = new Hashtable<String, String>();

    /**
     * Extra key/value pairs sent inside the "ei" parameter.
     */
    private Hashtable<String, String> extraInfoParams;
    /**
     * BANNER is the default and sends no "size" parameter.
     */
    private AdSize adSize = AdSize.BANNER;
    /**
     * Used only for splash and interstitial requests.
     */
    private FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;
    private String position; // Sent as "pos" inside the "ei" parameter.

    /**
     * Parameters specific for admin console util
     */
    private String customQuery;
    /**
     * Null until createRequest has run; it then holds the full URL, including any admin-mode
     * query.
     */
    private String requestUrl;

    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    /**
     * createRequest throws unless this is set to a non-empty value or the base URL already carries
     * "b".
     */
    @Deprecated
    void setPartnerKeyword(String b) {
        this.partnerKeyword = b;
    }

    /**
     * Optional landing content category IDs to use in ad request.
     *
     * @return List of {@link Category}
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Sets the content category for this ad request
     * 
     * @param contentCategoryId Content category to use
     */
    public void setCategory(Category contentCategoryId) {
        // Replaces any earlier list with a one-element list.
        this.categories = new ArrayList<Category>(1);
        this.categories.add(contentCategoryId);
    }

    /**
     * Sets the content categories for this ad request
     * 
     * @param contentCategoryIds List of categories to use
     */
    public void setCategories(List<Category> contentCategoryIds) {
        // Stores the caller's list itself, so later changes to that list show up in the next
        // request.
        this.categories = contentCategoryIds;
    }

    /**
     * Returns the display block's ID. The display block dictates the locations that this SDK will access.
     * 
     * @return Display block Id
     */
    public int getDisplayBlockId() {
        return displayBlockId;
    }

    /**
     * Sets the display block's ID. The display block dictates the locations that this ad view will access. It is only sent
     * when it is not 0.
     * 
     * @param displayBlockId Display block Id to use
     */
    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    /**
     * Returns the portal keyword, which denotes the publisher environment
     * @return Portal keyword
     */
    public String getPortalKeyword() {
        return portalKeyword;
    }

    /**
     * Used to define the keyword of the portal at which these ads will be displayed. This is optional, since default portal
     * keywords are supplied (one for handsets and one for tablets).
     *
     * @param portalKeyword Portal keyword to use (must not be an empty string)
     */
    public void setPortalKeyword(String portalKeyword) {
        // An empty string is not replaced by the default, so createRequest throws unless the base
        // URL has "p".
        this.portalKeyword = portalKeyword;
    }

    /**
     * Returns the Partner Module ID. Partner Module IDs allow an additional integration into the partner's platform.
     *
     * @return Partner module ID
     */
    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * Sets the Partner Module ID, used if there is a special integration into a partner's platform.
     * @param partnerModuleId Partner module ID
     */
    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /*
     * Various request attribute getters and setters
     */
    boolean isInline() {
        return inlineEnabled;
    }

    void setInline(boolean inlineEnabled) {
        this.inlineEnabled = inlineEnabled;
    }

    boolean isSplash() {
        return splashEnabled;
    }

    void setSplash(boolean splashEnabled) {
        this.splashEnabled = splashEnabled;
    }

    boolean isInterstitial() {
        return interstitialEnabled;
    }

    void setInterstitial(boolean interstitialEnabled) {
        this.interstitialEnabled = interstitialEnabled;
    }

    boolean isDebugEnabled() {
        return debugEnabled;
    }

    void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Gets whether user tracking in this app has been limited by the user.
     *
     * @return True if user tracking has been limited
     */
    public boolean isLimitUserTrackingEnabled() {
        return limitUserTrackingEnabled;
    }

    /**
     * Specifies whether user tracking in this app has been limited by the user.
     *
     * @param isLimitTrackingEnabled True if user tracking has been limited
     */
    public void setLimitUserTrackingEnabled(boolean isLimitTrackingEnabled) {
        this.limitUserTrackingEnabled = isLimitTrackingEnabled;
    }

    public String getDguid() {
        return dguid;
    }

    /**
     * This value is set if a partner provides a consistent user ID which does not relate in any way to the ID of the user.
     */
    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    /**
     * Gets the UIS parameter for this request. If user tracking is limited, then the UIS will be suffixed by an 'r' letter.
     * @return UIS
     */
    @Override
    protected String getUis() {
        // The "r" is added only to a one-character value, so "x" becomes "xr" while longer values,
        // including one already suffixed, stay unchanged.
        String uis = super.getUis();
        if (uis != null && uis.length() == 1 && isLimitUserTrackingEnabled()) {
            uis += "r";
        }

        return uis;
    }

    @Deprecated
    void setOui(String oui) {
        this.oui = oui;
    }

    @Deprecated
    String getOui() {
        return oui;
    }

    @Deprecated
    void setOuis(String ouis) {
        this.ouis = ouis;
    }

    @Deprecated
    String getOuis() {
        return ouis;
    }

    void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    String getExtraId() {
        return extraId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Adds a custom parameter to the ad request. This can be useful for serving different creatives to different users. For example, if the
     * app has on-demand content, this could be used to indicate specific content being viewed.
     * 
     * @param key This cannot be one of the keys reserved by the SDK
     * @param value This can be any string, but its syntax is highly dependent on the ad server's configuration.
     * @return True if successfully added. False if the key is invalid.
     */
    public boolean addCustomParameter(String key, String value) {
        // A repeated valid key replaces the earlier value. The key check lowercases the key, so a
        // null key throws.
        if (isValidCustomKey(key)) {
            customParams.put(key, value);
        } else {
            Logger.logWarning("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
            return false;
        }

        return true;
    }

    /**
     * Verifies if the {@link AdRequest} custom key is reserved or not.
     */
    public static boolean isValidCustomKey(String key) {
        // Case-insensitive, so "DB" is rejected. Only the listed keys are rejected; a key matching
        // another parameter the request adds, such as "sid", or one already in the base URL,
        // passes here and makes createRequest throw as a duplicate.
        return !reservedKeys.contains(key.toLowerCase());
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

    void setAdSize(AdSize size) {
        this.adSize = size;
    }

    FullscreenAdSize getFullscreenAdSize() {
        return fullscreenAdSize;
    }

    void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        this.fullscreenAdSize = fullscreenAdSize;
    }

    public String getPosition() {
        return position;
    }

    /**
     * Sets a value for the "Position" parameter. It is sent as "pos" inside the "ei" parameter.
     * @param position Position
     */
    public void setPosition(String position) {
        this.position = position;
    }


    /**
     * Used in associate with {@link #setCustomQuery(String)} to make it having effective.
     * @return true means that admin mode is used. Otherwise false.
     */
    public boolean isAdminModeEnabled() {
        return adminModeEnabled;
    }

    /**
     *  Is used in associate with {@link #setCustomQuery(String)} to enable the admin mode.
     * @param adminModeEnabled True must be used to have the admin mode enabled. Otherwise false.
     */
    public void setAdminModeEnabled(boolean adminModeEnabled) {
        this.adminModeEnabled = adminModeEnabled;
    }

    public String getCustomQuery() {
        return customQuery;
    }

    /**
     * Is used in associate with {@link #setAdminModeEnabled(boolean)} to make it having effective.
     * @param customQuery A query of the following example: "&ide=false&oar=true".
     */
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /**
     * Gets the final request url.
     * @return Request url.
     */
    String getRequestUrl(){
        return requestUrl;
    }

    /**
     * Creates an HTTP ad request to retrieve an ad response.
     *
     * @param adBaseUrl The ad base url
     * @param requestId The request id
     * @param params    Connection parameters
     * @param ctx       Context
     * @return Request connection
     * @throws Exception If a required parameter is missing or a query parameter is duplicated
     */
    public HttpURLConnection createRequest(String adBaseUrl, String requestId,
                                           ConnectionHelper.ConnectionParams params, Context ctx) throws Exception {
        Uri base = Uri.parse(adBaseUrl);
        Uri.Builder uri = base.buildUpon();
        Logger.logDebug("Creating a ad request with base url:" + adBaseUrl);

        String contentCategoriesList = null;
        // Example: categories with ids 3 and 7 give "3,7".
        if (categories != null && categories.size() > 0) {
            boolean first = true;
            StringBuilder categories = new StringBuilder();
            for (Category category : this.categories) {
                if (first) {
                    first = false;
                } else {
                    categories.append(",");
                }
                categories.append(category.getId());
            }
            contentCategoriesList = categories.toString();
        }
        // 0 is turned into null so that "db" is left out below.
        String displayBlockId = this.displayBlockId != 0 ? String.valueOf(this.displayBlockId) : null;
        String portalKeyword = this.portalKeyword;

        // The default applies only when neither the caller nor the base URL supplies "p". If both
        // supply it, the duplicate check below throws.
        if (base.getQueryParameter("p") == null && portalKeyword == null) {
            boolean isTablet = Utils.isTablet(ctx);
            portalKeyword = isTablet ? "apad" : "anap";
        }

        // Store all of our data in the URI builder
        appendRequiredParam(base, uri, "b", partnerKeyword, "Missing publisher keyword");
        // appendRequiredParam skips a missing value when the base URL already has the key, and
        // throws otherwise. An empty string counts as missing.
        appendRequiredParam(base, uri, "c", contentCategoriesList, "Missing content category id");
        appendRequiredParam(base, uri, "p", portalKeyword, "Missing portal keyword");
        
        appendRequiredParam(base, uri, "s", requestId, "Impression request identifier");
        appendRequiredParam(base, uri, "sc", securityId, "Missing security identifier");
        uri.appendQueryParameter("iframe", "false");

        // Now for the conditional stuff.
        if (displayBlockId != null) {
            uri.appendQueryParameter("db", displayBlockId);
        }

        if (partnerModuleId != null) {
            uri.appendQueryParameter("pm", partnerModuleId);
        }

        if (dguid != null) {
            uri.appendQueryParameter("dguid", dguid);
        }

        if (deviceIp != null) {
            uri.appendQueryParameter("ip", deviceIp);
        }

        // uis holds the "ui" value and uit the "uis" value. Both must be present, or neither is
        // sent.
        String uis = getUi();
        String uit = getUis();

        if (uis != null && uit != null) {
            uri.appendQueryParameter("ui", uis);
            uri.appendQueryParameter("uis", uit);
        }

        // Both override identifiers are needed, and they are sent only while isBeforeCutoffDate is
        // true.
        if (oui != null && ouis != null && isBeforeCutoffDate()) {
            uri.appendQueryParameter("oui", oui);
            uri.appendQueryParameter("ouis", ouis);
        }

        uri.appendQueryParameter("site", getCurrentDeviceInfo(ctx));
        uri.appendQueryParameter("appid", ctx.getPackageName());
        uri.appendQueryParameter("appver", getAppVersion(ctx));
        uri.appendQueryParameter("hwmdl", getDeviceInfo(ctx));

        // Fill in the current library version if set
        String libVersion = getCurrentLibraryVersion();
        if (libVersion != null) {
            uri.appendQueryParameter("alv", libVersion);
        }

        uri.appendQueryParameter("cc", "2");

        // A postal code is sent only when there is no location; "la" and "lacc" go only with "ll".
        if (location != null) {
            uri.appendQueryParameter("ll", encodeLocation(location));

            if (hasLocationAge()) {
                uri.appendQueryParameter("la", String.valueOf(getLocationAge()));
            }

            if (hasLocationAccuracy()) {
                uri.appendQueryParameter("lacc", String.valueOf(getLocationAccuracy()));
            }
        } else if (postal != null) {
            uri.appendQueryParameter("z", postal);
        }

        // Built as "key=value;" pairs, with position first and then the extra info entries in
        // Hashtable order. Example: position "top" and one entry k=v give "pos=top;k=v;". Nothing
        // is sent when both are absent.
        StringBuilder extraInfoBuilder = new StringBuilder("");
        if (position != null) {
            extraInfoBuilder.append(String.format("%s=%s;", "pos", position));
        }
        if (extraInfoParams != null) {
            for (Map.Entry<String, String> entry : extraInfoParams.entrySet()) {
                extraInfoBuilder.append(String.format("%s=%s;", entry.getKey(), entry.getValue()));
            }
        }
        if (extraInfoBuilder.length() > 0) {
            uri.appendQueryParameter("ei", extraInfoBuilder.toString());
        }
        
        // In-line ads supersede all other ad types
        if (isInline()) {
            // Inline requests send "pos=inline" and no "size", whatever the ad sizes are set to.
            uri.appendQueryParameter("pos", "inline");
        } else if (isSplash()) {
            uri.appendQueryParameter("adunit", "splash");
            uri.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
        } else if (isInterstitial()) {
            // Only PHONE maps to "inter"; any other fullscreen size sends "tinter".
            uri.appendQueryParameter("adunit", fullscreenAdSize == FullscreenAdSize.PHONE ? "inter" : "tinter");
            uri.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
        } else if (adSize != AdSize.BANNER) {
            // If the ad size is not the standard size, set it
            uri.appendQueryParameter("size", adSize.getAdRequestValue());
        }

        // Debug is only added if it's enabled.
        if (isDebugEnabled()) {
            uri.appendQueryParameter("debug", "true");
        }

        if (Logger.isDebugEnabled()) {
            // Logged before the custom, Gimbal, session and admin parameters are added, so this
            // URL is not the final one.
            Logger.logDebug("Requesting ad with " + uri.toString());
        }

        // Finally append the custom parameters at the end of the list if present.
        if (customParams.size() > 0) {
            // Hashtable iteration order is not insertion order, so custom parameters may appear in
            // any order after the SDK's own.
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                uri.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        if (GimbalSettings.isGimbalEnabled(ctx)) {
            // Append the Gimbal app instance id only for Gimbal integration
            if (!TextUtils.isEmpty(GimbalWrapper.getAppInstanceId(ctx)))
            {
                Logger.logDebug("Append grecid");
                uri.appendQueryParameter("grecid", GimbalWrapper.getAppInstanceId(ctx));
            }
        }

        // Session parameters are added after the custom parameters, so a custom "sid" or "loct"
        // ends up duplicated and is rejected below.
        appendSessionParams(uri);

        // In admin mode the custom query is appended as-is to the request url.
        requestUrl = uri.toString();

        if (isAdminModeEnabled() && !TextUtils.isEmpty(customQuery)) {
            // Every "?" is removed and a leading "&" is ensured. For example, "?ide=false" becomes
            // "&ide=false". The field itself is overwritten with the stripped value.
            customQuery = customQuery.replaceAll("\\?", "");

            String querySuffix = customQuery.startsWith("&") ? customQuery : "&" + customQuery;

            // Appended without encoding, after the builder output, so it is still covered by the
            // duplicate check below.
            requestUrl += querySuffix;
            Logger.logDebug("URI: " + requestUrl);
        }

        // Reject duplicate query parameters
        validateQueryParams(requestUrl);

        // We're ready to start, create out request!
        HttpURLConnection connection = ConnectionHelper.createGetConnection(requestUrl, params);
        return connection;
    }

    /**
     * Append extra params related to session tracking
     * @param uriBuilder Builder of the request uri
     */
    private void appendSessionParams(Uri.Builder uriBuilder) {
        // The session id falls back to the current time in milliseconds when there is no SDK
        // instance or its session id is empty.
        String sessionId = null;
        VerveAdSDK sdk = VerveAdSDK.instance();
        if (sdk != null) {
            sessionId = sdk.getSessionId();
        }
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = String.valueOf(System.currentTimeMillis());
        }
        uriBuilder.appendQueryParameter("sid", sessionId);

        // Location fix time in seconds, only when a location is present
        if (location != null) {
            // getTime is in milliseconds. For example, 1700000123456 is sent as 1700000123.
            uriBuilder.appendQueryParameter("loct", String.valueOf(location.getTime() / 1000));
        }
    }

    /**
     * Validates request params and throws if duplicate request params are detected
     *
     * @param fullRequestUrl Complete request url to check
     */
    private void validateQueryParams(String fullRequestUrl) throws Exception {
        // The builder always adds "iframe" and "sid", so the query is never null here.
        String query = Uri.parse(fullRequestUrl).getQuery();
        HashMap<String, String> params = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String param : pairs) {
            String[] keyValue = param.split("=");
            // A pair such as "a=b=c" splits into three parts, and "a=" into one, so neither is
            // checked. Only the first duplicate found throws an IllegalArgumentException.
            if (keyValue.length == 2) { // Only pairs with both a key and a value are checked
                // If key was already added before then we have duplicate. Throw!
                if (params.containsKey(keyValue[0])) {
                    String msg = String.format("Duplicate query parameters: \"%s=%s\" and \"%s=%s\" !!!", keyValue[0], keyValue[1],
                            keyValue[0], params.get(keyValue[0]));
                    Logger.logWarning(msg);
                    throw new IllegalArgumentException(msg);
                } else {
                    params.put(keyValue[0], keyValue[1]);
                }
            }
        }

    }

    private void appendRequiredParam(Uri base, Uri.Builder uri, String key, String value, String throwMessage) {
        // The value wins over the base URL. A missing or empty value is allowed only when the base
        // URL already has the key.
        if (value != null && value.length() != 0) {
            uri.appendQueryParameter(key, value);
        } else if (base.getQueryParameter(key) != null) {
            return;
        } else {
            throw new IllegalArgumentException(throwMessage);
        }
    }

    private boolean isBeforeCutoffDate() {
        // Cutoff is August 1st 2014
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.set(2014, Calendar.AUGUST, 1, 0, 0, 0);
        // Dividing by 1000 drops the milliseconds that cal.set leaves from the current time. The
        // same second counts as not before the cutoff.
        return cal.getTime().getTime() / 1000 - new Date().getTime() / 1000 > 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, or every later field is
        // read into the wrong slot.
        super.writeToParcel(dest, flags);
        dest.writeString(partnerKeyword);
        dest.writeTypedList(categories);
        dest.writeInt(displayBlockId);
        dest.writeString(portalKeyword);
        dest.writeString(partnerModuleId);
        dest.writeByte((byte) (inlineEnabled ? 1 : 0));
        dest.writeByte((byte) (splashEnabled ? 1 : 0));
        dest.writeByte((byte) (interstitialEnabled ? 1 : 0));
        dest.writeByte((byte) (debugEnabled ? 1 : 0));
        dest.writeByte((byte) (adminModeEnabled ? 1 : 0));
        dest.writeByte((byte) (limitUserTrackingEnabled ? 1 : 0));
        dest.writeString(dguid);
        dest.writeString(deviceIp);
        dest.writeString(oui);
        dest.writeString(ouis);
        dest.writeString(extraId);
        dest.writeSerializable(customParams);
        dest.writeSerializable(extraInfoParams);
        // Enums are stored by ordinal, with -1 for null. Reordering AdSize or FullscreenAdSize
        // constants changes how existing parcels are read.
        dest.writeInt(adSize == null ? -1 : adSize.ordinal());
        dest.writeInt(fullscreenAdSize == null ? -1 : fullscreenAdSize.ordinal());
        dest.writeString(position);
        dest.writeString(customQuery);
        dest.writeString(requestUrl);
    }

    // Empty constructor for AdRequest
    public AdRequest() {
    }

    protected AdRequest(Parcel in) {
        super(in);
        this.partnerKeyword = in.readString();
        this.categories = in.createTypedArrayList(Category.CREATOR);
        this.displayBlockId = in.readInt();
        this.portalKeyword = in.readString();
        this.partnerModuleId = in.readString();
        this.inlineEnabled = in.readByte() != 0;
        this.splashEnabled = in.readByte() != 0;
        this.interstitialEnabled = in.readByte() != 0;
        this.debugEnabled = in.readByte() != 0;
        this.adminModeEnabled = in.readByte() != 0;
        this.limitUserTrackingEnabled = in.readByte() != 0;
        this.dguid = in.readString();
        this.deviceIp = in.readString();
        this.oui = in.readString();
        this.ouis = in.readString();
        this.extraId = in.readString();
        // These casts are unchecked; they rely on writeToParcel having written Hashtable<String,
        // String> values.
        this.customParams = (Hashtable<String, String>) in.readSerializable();
        this.extraInfoParams = (Hashtable<String, String>) in.readSerializable();
        int tmpAdSize = in.readInt();
        // -1 restores null here, not the field defaults BANNER and PHONE.
        this.adSize = tmpAdSize == -1 ? null : AdSize.values()[tmpAdSize];
        int tmpFullscreenAdSize = in.readInt();
        this.fullscreenAdSize = tmpFullscreenAdSize == -1 ? null : FullscreenAdSize.values()[tmpFullscreenAdSize];
        this.position = in.readString();
        this.customQuery = in.readString();
        this.requestUrl = in.readString();
    }

    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel source) {
            return new AdRequest(source);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
