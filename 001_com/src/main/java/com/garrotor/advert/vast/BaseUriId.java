/*
 * Holds an identifier paired with a URI and makes the pair Parcelable, so it can travel inside a
 * parcelled VideoAd.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseUriId implements Parcelable {
    private String id;
    private String uri;

    BaseUriId(String id, String uri) {
        this.id = id;
        this.uri = uri;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order id, uri, and the Parcel constructor below must read them
        // back in that same order.
        dest.writeString(this.id);
        dest.writeString(this.uri);
    }

    protected BaseUriId(Parcel in) {
        this.id = in.readString();
        this.uri = in.readString();
    }

    public static final Creator<BaseUriId> CREATOR = new Creator<BaseUriId>() {
        @Override
        public BaseUriId createFromParcel(Parcel source) {
            return new BaseUriId(source);
        }

        @Override
        public BaseUriId[] newArray(int size) {
            return new BaseUriId[size];
        }
    };
}
