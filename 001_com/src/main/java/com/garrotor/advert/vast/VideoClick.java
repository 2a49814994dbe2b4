package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VideoClicks entry: its type (0 ClickThrough, 1 ClickTracking, 2 CustomClick, -1 unknown) and
 * URL.
 */
public class VideoClick implements Parcelable {
    private String id;
    private String url;
    private int type;

    VideoClick(String id, String url, int type) {
        this.id = id;
        this.url = url;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeInt(this.type);
    }

    protected VideoClick(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
        this.type = in.readInt();
    }

    public static final Creator<VideoClick> CREATOR = new Creator<VideoClick>() {
        @Override
        public VideoClick createFromParcel(Parcel source) {
            return new VideoClick(source);
        }

        @Override
        public VideoClick[] newArray(int size) {
            return new VideoClick[size];
        }
    };
}
