package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MediaFile of a Linear creative. Numbers the document leaves out are -1; the delivery type is
 * one of VastConstants.DeliveryTypes.
 */
public class MediaFile implements Parcelable {
    private String id;
    private int delivery;
    private String type;
    private int bitrate;
    private int width;
    private int height;
    private boolean scalable;
    private String apiFramework;
    private boolean maintainAspectRatio;
    private String url;

    MediaFile() {}

    void setId(String id) {
        this.id = id;
    }

    void setDelivery(int delivery) {
        this.delivery = delivery;
    }

    public int getDeliveryType() {
        return delivery;
    }

    void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public boolean isScalable() {
        return scalable;
    }

    void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A file that may not be scaled keeps its size: the player is not resized to the video.
     */
    public boolean isFixedSize() {
        return !scalable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeString(this.id);
        dest.writeInt(this.delivery);
        dest.writeString(this.type);
        dest.writeInt(this.bitrate);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte(this.scalable ? (byte) 1 : (byte) 0);
        dest.writeString(this.apiFramework);
        dest.writeByte(this.maintainAspectRatio ? (byte) 1 : (byte) 0);
        dest.writeString(this.url);
    }

    protected MediaFile(Parcel in) {
        this.id = in.readString();
        this.delivery = in.readInt();
        this.type = in.readString();
        this.bitrate = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.scalable = in.readByte() != 0;
        this.apiFramework = in.readString();
        this.maintainAspectRatio = in.readByte() != 0;
        this.url = in.readString();
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel source) {
            return new MediaFile(source);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
