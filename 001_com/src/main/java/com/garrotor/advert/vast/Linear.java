/*
 * Parcelable holder for one linear creative: its media files, duration, tracking events, skip
 * offset and click entries, plus a text value. Package-private setters fill it in; public getters
 * expose it, and every getter except getDuration may return null. Lists are parcelled as typed
 * lists, so a null list comes back as null.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class Linear implements Parcelable {
    private List<MediaFile> mediaFiles;
    private long duration;
    private List<Tracking> trackings;
    private String text;
    private SkipOffset skipOffset;
    private List<VideoClick> videoClicks;

    Linear() {}

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setText(String text) {
        this.text = text;
    }

    void setTrackings(@Nullable List<Tracking> trackings) {
        this.trackings = trackings;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show through getMediaFiles.
     */
    void setMediaFiles(@NonNull List<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    void setVideoClicks(List<VideoClick> videoClicks) {
        this.videoClicks = videoClicks;
    }

    void setSkipOffset(SkipOffset skipOffset) {
        this.skipOffset = skipOffset;
    }

    public long getDuration() {
        return duration;
    }

    @Nullable
    public SkipOffset getSkipOffset() {
        return skipOffset;
    }

    @Nullable
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    @Nullable
    public List<Tracking> getTrackings() {
        return trackings;
    }

    @Nullable
    public List<VideoClick> getVideoClicks() {
        return videoClicks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (duration, trackings, text, skipOffset, videoClicks, mediaFiles) is
        // the format: the Parcel constructor reads in exactly this order, and reordering either
        // side alone corrupts every field after the change.
        dest.writeLong(this.duration);
        dest.writeTypedList(this.trackings);
        dest.writeString(this.text);
        // writeParcelable accepts null, so a Linear without a skip offset still parcels and gets
        // null back.
        dest.writeParcelable(this.skipOffset, flags);
        dest.writeTypedList(this.videoClicks);
        dest.writeTypedList(this.mediaFiles);
    }

    protected Linear(Parcel in) {
        this.duration = in.readLong();
        // createTypedArrayList gives back null for a list written as null, and otherwise a new
        // ArrayList.
        this.trackings = in.createTypedArrayList(Tracking.CREATOR);
        this.text = in.readString();
        this.skipOffset = in.readParcelable(SkipOffset.class.getClassLoader());
        this.videoClicks = in.createTypedArrayList(VideoClick.CREATOR);
        this.mediaFiles = in.createTypedArrayList(MediaFile.CREATOR);
    }

    public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
        @Override
        public Linear createFromParcel(Parcel source) {
            return new Linear(source);
        }

        @Override
        public Linear[] newArray(int size) {
            return new Linear[size];
        }
    };
}
