/*
 * Gathers everything a VAST ad contributes: the chosen media file, the Linear, tracking and click
 * URLs grouped by type, base-URI ids, notify and extra URLs, notes, playback flags and a Macros
 * instance for URL expansion. The add methods merge data in as it is read, and collections stay
 * null until the first non-empty input. The object is handed to InterstitialVideoAdActivity
 * through an Intent, so the Parcel write and read orders must match field for field.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoAd implements Parcelable {

    private String id;
    private MediaFile mediaFile;
    private HashMap<Integer, List<String>> trackingByEvent;
    private HashMap<Integer, List<String>> clicksByType;
    private List<BaseUriId> baseUriIds;
    private List<String> notifyUrls;
    private List<String> extraUrls;
    private Linear linear;
    /**
     * Defaults: auto-play on and audio off unless the setters change them.
     */
    private boolean allowAutoPlay = true;
    private boolean allowAudioOnStart = false;
    private ArrayList<String> notes;
    /**
     * Package-visible so code in this package can set the error code or playhead before expanding
     * URLs.
     */
    Macros macros;

    /**
     * Only macros and notes are created up front; the other collections stay null until something
     * is added.
     */
    VideoAd() {
        macros = new Macros();
        notes = new ArrayList<>();
    }

    /**
     * The id of the last Ad element read; an InLine behind wrappers overwrites the wrapper's.
     */
    void setId(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    /**
     * The ad asks no player size: 0 leaves a PlayerSizeListener at its own size.
     */
    int getPlayerSize() {
        return 0;
    }

    boolean isAllowAutoPlay() {
        return allowAutoPlay;
    }

    /**
     * The Boolean is auto-unboxed, so passing null throws NullPointerException.
     */
    void setAllowAutoPlay(Boolean allowAutoPlay) {
        this.allowAutoPlay = allowAutoPlay;
    }

    boolean isAllowAudioOnStart() {
        return allowAudioOnStart;
    }

    void setAllowAudioOnStart(Boolean allowAudioOnStart) {
        this.allowAudioOnStart = allowAudioOnStart;
    }

    public Linear getLinear() {
        return linear;
    }

    void setLinear(Linear linear) {
        this.linear = linear;
    }

    void addNote(@NonNull String note) {
        notes.add(note);
    }

    @NonNull
    String joinNotes() {
        return VastUtils.join(notes);
    }

    /**
     * Also feeds the media file URL into macros, so [ASSETURI] expands to it.
     */
    void setMediaFile(@NonNull MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        this.macros.setAssetUri(mediaFile.getUrl());
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    void addExtraUrls(List<String> urls) {
        // Null or empty input leaves extraUrls untouched, including leaving it null.
        if (urls != null && !urls.isEmpty()) {
            if (extraUrls == null) {
                extraUrls = new ArrayList<>();
            }
            extraUrls.addAll(urls);
        }
    }

    void addBaseUriIds(@Nullable List<BaseUriId> baseUriIds) {
        if (baseUriIds != null && !baseUriIds.isEmpty()) {
            if (this.baseUriIds == null) {
                this.baseUriIds = new ArrayList<>();
            }
            this.baseUriIds.addAll(baseUriIds);
        }
    }

    void addNotifyUrl(@Nullable String url) {
        // Null or empty URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            if (notifyUrls == null) {
                notifyUrls = new ArrayList<>();
            }
            notifyUrls.add(url);
        }
    }

    void addTrackings(@Nullable List<Tracking> trackings) {
        if (trackings != null && !trackings.isEmpty()) {
            if (trackingByEvent == null) {
                trackingByEvent = new HashMap<>();
            }

            // Groups URLs by event code in arrival order; for example, two trackings with the same
            // code add two URLs to one list, and null entries are skipped.
            for (Tracking tracking : trackings) {
                if (tracking != null) {
                    final int eventType = tracking.getEventType();
                    List<String> urls = trackingByEvent.get(eventType);
                    if (urls == null) {
                        urls = new ArrayList<>();
                    }
                    urls.add(tracking.getUrl());
                    // The put is needed for a newly created list; for a list that already exists
                    // it simply stores the same list again.
                    trackingByEvent.put(eventType, urls);
                }
            }
        }
    }

    void addClicks(@Nullable List<VideoClick> clicks) {
        // Works like addTrackings, but keys the map by the click's type.
        if (clicks != null && !clicks.isEmpty()) {
            if (clicksByType == null) {
                clicksByType = new HashMap<>();
            }

            for (VideoClick click : clicks) {
                if (click != null) {
                    int clickType = click.getType();
                    List<String> urls = clicksByType.get(clickType);
                    if (urls == null) {
                        urls = new ArrayList<>();
                    }
                    urls.add(click.getUrl());
                    clicksByType.put(click.getType(), urls);
                }
            }
        }
    }

    @Nullable
    public HashMap<Integer, List<String>> getTrackingByEvent() {
        return trackingByEvent;
    }

    @Nullable
    public HashMap<Integer, List<String>> getClicksByType() {
        return clicksByType;
    }

    @Nullable
    public List<BaseUriId> getBaseUriIds() {
        return baseUriIds;
    }

    @Nullable
    public List<String> getNotifyUrls() {
        return notifyUrls;
    }

    @Nullable
    public List<String> getExtraUrls() {
        return extraUrls;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.baseUriIds);
        dest.writeStringList(this.notifyUrls);
        // The maps go through Java serialization because Parcel has no typed writer for a map of
        // lists.
        dest.writeSerializable(this.trackingByEvent);
        dest.writeSerializable(this.clicksByType);
        dest.writeParcelable(this.linear, flags);
        dest.writeParcelable(this.mediaFile, flags);
        dest.writeParcelable(this.macros, flags);
        // Booleans are stored as one byte each, 1 or 0.
        dest.writeByte(this.allowAutoPlay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.allowAudioOnStart ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.notes);
        dest.writeStringList(this.extraUrls);
        dest.writeString(this.id);
    }

    protected VideoAd(Parcel in) {
        this.baseUriIds = in.createTypedArrayList(BaseUriId.CREATOR);
        this.notifyUrls = in.createStringArrayList();
        // The cast is unchecked; it relies on writeToParcel having serialized maps of this exact
        // shape in this position.
        this.trackingByEvent = (HashMap<Integer, List<String>>) in.readSerializable();
        this.clicksByType = (HashMap<Integer, List<String>>) in.readSerializable();
        this.linear = in.readParcelable(Linear.class.getClassLoader());
        this.mediaFile = in.readParcelable(MediaFile.class.getClassLoader());
        this.macros = in.readParcelable(Macros.class.getClassLoader());
        this.allowAutoPlay = in.readByte() != 0;
        this.allowAudioOnStart = in.readByte() != 0;
        this.notes = in.createStringArrayList();
        this.extraUrls = in.createStringArrayList();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<VideoAd> CREATOR = new Parcelable.Creator<VideoAd>() {
        @Override
        public VideoAd createFromParcel(Parcel source) {
            return new VideoAd(source);
        }

        @Override
        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };
}
