package com.garrotor.advert.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.vast.VastUtils;
import com.garrotor.advert.vast.VideoAdRequest;

import java.util.Hashtable;
import java.util.Map;

/**
 * Extra parameters that can be used to drive or refine the type of ads loaded by Verve Ads SDK.
 */
public class VerveExtras implements Parcelable {

    /**
     * Label naming the Verve network.
     */
    public static final String EXTRAS_LABEL = "Verve Ad Network";

    /**
     * Hashtable rejects null keys and null values. A null value that passes the key check makes
     * put throw NullPointerException.
     */
    private Hashtable<String, String> customParameters;

    private int displayBlockId;
    private String partnerKeyword;
    private String partnerModuleId;
    private String dguid;
    private String deviceIp;
    private AdPosition position;
    private String postal;
    private Location location;
    private Category category;

    /**
     * Boxed types so that null means "not set". createVideoRequest skips null fields, and
     * writeValue/readValue carry the null through a parcel.
     */
    private Boolean allowVideoAutoPlay;
    private Boolean audioOnStart;
    private Integer duration;
    private Integer minDuration;
    private Integer maxDuration;

    /**
     * UNKNOWN is the "not set" position. createAdRequest leaves it out of the request.
     */
    protected VerveExtras() {
        this.position = AdPosition.UNKNOWN;
        this.customParameters = new Hashtable<>();
    }

    /**
     * @return a default instance of empty extras
     */
    public static VerveExtras emptyExtras() {
        return new VerveExtras();
    }

    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * @param category the category to be used for the ad request
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    public int getDisplayBlockId() {
        return displayBlockId;
    }

    /**
     * @param displayBlockId the display block id
     */
    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    /**
     * @param adKeyword the ad keyword
     */
    public void setAdKeyword(String adKeyword) {
        partnerKeyword = adKeyword;
    }

    /**
     * @param adKeyword the ad keyword
     */
    @Deprecated
    public void setPartnerKeyword(String adKeyword) {
        setAdKeyword(adKeyword);
    }

    /**
     * Specify if the video ad can auto play.
     *
     * @param allowAutoPlay Value true specifies the video ad can auto play.
     */
    public void setAllowAutoPlay(boolean allowAutoPlay) {
        this.allowVideoAutoPlay = allowAutoPlay;
    }

    /**
     * Specify is the video ad audio is enabled at start.
     *
     * @param allowAudioOnStart Value true specifies the video ad audio is enabled by default.
     */
    public void setAllowAudioOnStart(boolean allowAudioOnStart) {
        this.audioOnStart = allowAudioOnStart;
    }

    public Boolean getAllowVideoAutoPlay() {
        return allowVideoAutoPlay;
    }

    public Boolean getAudioOnStart() {
        return audioOnStart;
    }

    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    public String getDguid() {
        return dguid;
    }

    /**
     * @param dguid the dguid to be passed to the ad request
     */
    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    /**
     * Sets the device IP to be passed to the ad request.
     *
     * @param deviceIp IPv6 or IPv4 address string.
     */
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Add a custom parameter as a key-value pair for targeting.
     * The pair is only added if the key is a valid custom key.
     *
     * @param key the key to be put in the parameters map
     * @param value the value to be put in the parameters map
     *
     * @return whether the key-value pair was accepted
     */
    public boolean addCustomParameter(String key, String value) {
        // Invalid keys are dropped, not thrown on. The warning is logged only when AdUtils has a
        // context, and the return value is the caller's only signal.
        boolean valid = AdRequest.isValidCustomKey(key);
        if (valid) {
            this.customParameters.put(key, value);
        } else {
            final Context context = AdUtils.getSdkContext();
            if (context != null) {
                VerveLog.warn(context.getString(R.string.warning_addCustomParameter, key));
            }
        }
        return valid;
    }

    public AdPosition getPosition() {
        return position;
    }

    /**
     * Sets the position of ad on the screen
     *
     * @param position the position of the ad
     */
    public void setPosition(AdPosition position) {
        this.position = position;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // The stored location is whatever applyLocationPrecision returns, not necessarily the argument
        // itself.
        this.location = AdUtils.applyLocationPrecision(location);
    }

    /**
     * Sets the desired video duration, in seconds.
     * The value is ignored if the duration is not supported.
     * <p>
     * <b>NOTE:</b><br>
     * Once the duration is set, it cannot be cleared.
     *
     * @param duration desired video duration in seconds.
     */
    public void setDuration(int duration) {
        // An unsupported duration is ignored and any earlier value stays. No setter takes null, so
        // a set duration can't be cleared.
        if (VastUtils.isDurationSupported(duration)) {
            this.duration = duration;
        }
    }

    /**
     * Sets the desired minimum preferred duration of video, in seconds.
     *
     * @param duration minimum desired minimum preferred duration of video in seconds.
     */
    public void setMinDuration(int duration) {
        // Same rule as setDuration. Nothing here checks minDuration against maxDuration.
        if (VastUtils.isDurationSupported(duration)) {
            this.minDuration = duration;
        }
    }

    /**
     * Sets the desired maximum preferred duration of video, in seconds.
     *
     * @param duration maximum desired maximum preferred duration of video in seconds.
     */
    public void setMaxDuration(int duration) {
        if (VastUtils.isDurationSupported(duration)) {
            this.maxDuration = duration;
        }
    }

    /**
     * Copies only fields that are set into a fresh request. displayBlockId, the keyword, module id
     * and video fields are not copied here.
     */
    public AdRequest createAdRequest() {
        final AdRequest adRequest = new AdRequest();

        if (category != null) {
            adRequest.setCategory(category);
        }
        if (dguid != null) {
            adRequest.setDguid(dguid);
        }
        if (deviceIp != null) {
            adRequest.setDeviceIp(deviceIp);
        }

        // Each entry goes through AdRequest.addCustomParameter again.
        if (!customParameters.isEmpty()) {
            for(Map.Entry<String, String> entry : customParameters.entrySet()) {
                adRequest.addCustomParameter(entry.getKey(), entry.getValue());
            }
        }
        if (position != AdPosition.UNKNOWN) {
            adRequest.setPosition(position);
        }
        if (postal != null) {
            adRequest.setPostal(postal);
        }
        if (location != null) {
            adRequest.setLocation(location);
        }

        // Always set, whichever fields were copied.
        adRequest.setMediated(true);
        return adRequest;
    }

    /**
     * Only durations that passed isDurationSupported can be non-null here.
     */
    public VideoAdRequest createVideoRequest() {
        VideoAdRequest videoRequest = new VideoAdRequest();

        if (duration != null) {
            videoRequest.setDuration(duration);
        }
        if (minDuration != null) {
            videoRequest.setMinDuration(minDuration);
        }
        if (maxDuration != null) {
            videoRequest.setMaxDuration(maxDuration);
        }
        return videoRequest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read by position. Every write here must match the read order in
        // VerveExtras(Parcel) one for one; adding a field means adding it at the same spot in
        // both.
        dest.writeInt(this.displayBlockId);
        dest.writeString(this.partnerKeyword);
        dest.writeString(this.partnerModuleId);

        dest.writeString(this.dguid);
        dest.writeString(this.deviceIp);

        // Enums are stored as ordinals with -1 for null. Both ends need the same constant order in
        // AdPosition and Category, or values decode to other constants.
        dest.writeInt(this.position == null ? -1 : this.position.ordinal());
        dest.writeString(this.postal);
        dest.writeParcelable(this.location, flags);

        dest.writeInt(this.category == null ? -1 : this.category.ordinal());

        // writeValue tags the type and keeps null, unlike writeInt, so an unset Boolean or Integer
        // stays unset.
        dest.writeValue(this.allowVideoAutoPlay);
        dest.writeValue(this.audioOnStart);

        dest.writeValue(this.duration);
        dest.writeValue(this.minDuration);
        dest.writeValue(this.maxDuration);

        // The Hashtable is written as a Java-serialized object and comes back as a new Hashtable.
        dest.writeSerializable(this.customParameters);
    }

    /**
     * Mirror of writeToParcel; keep the order identical.
     */
    protected VerveExtras(Parcel in) {
        this.displayBlockId = in.readInt();
        this.partnerKeyword = in.readString();
        this.partnerModuleId = in.readString();

        this.dguid = in.readString();
        this.deviceIp = in.readString();

        int tmpPosition = in.readInt();
        // -1 restores null, not UNKNOWN. An extras parcelled with a null position comes back with
        // a null position.
        this.position = tmpPosition == -1 ? null : AdPosition.values()[tmpPosition];
        this.postal = in.readString();
        this.location = in.readParcelable(Location.class.getClassLoader());

        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];

        this.allowVideoAutoPlay = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.audioOnStart = (Boolean) in.readValue(Boolean.class.getClassLoader());

        this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxDuration = (Integer) in.readValue(Integer.class.getClassLoader());

        // Unchecked cast: the parcel holds whatever writeToParcel stored.
        this.customParameters = (Hashtable<String, String>) in.readSerializable();
    }

    /**
     * Required by Parcelable; Android finds it by this exact name.
     */
    public static final Parcelable.Creator<VerveExtras> CREATOR = new Parcelable.Creator<VerveExtras>() {
        public VerveExtras createFromParcel(Parcel source) {
            return new VerveExtras(source);
        }

        public VerveExtras[] newArray(int size) {
            return new VerveExtras[size];
        }
    };
}
