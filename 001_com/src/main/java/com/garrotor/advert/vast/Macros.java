/*
 * Holds the values that fill VAST URL placeholders: an error code, a content playhead, a cache
 * buster and an asset URI. expandMacros substitutes them into a tracking URL, falling back to
 * defaults when a value is empty. VideoAd owns one instance and sets the asset URI from its media
 * file.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.internal.AdUtils;

class Macros implements Parcelable {
    private String errorCode;
    private String contentPlayhead;
    private String cacheBuster;
    private String assetUri;

    /**
     * The copy shares the cache buster of the source rather than drawing a new one.
     */
    Macros(@NonNull Macros macrosIn) {
        this.errorCode = macrosIn.errorCode;
        this.contentPlayhead = macrosIn.contentPlayhead;
        this.cacheBuster = macrosIn.cacheBuster;
        this.assetUri = macrosIn.assetUri;
    }

    /**
     * Every new instance draws its own random cache buster once; all URLs expanded through the
     * same instance reuse that value.
     */
    Macros() {
        this.cacheBuster = generateCacheBuster();
    }

    void setAssetUri(String assetUri) {
        this.assetUri = assetUri;
    }

    public void setErrorCode(int code) {
        this.errorCode = String.valueOf(code);
    }

    /**
     * The playhead is stored already formatted by VastUtils.formatTime, and expandMacros
     * URL-encodes it.
     */
    void setContentPlayhead(long playhead) {
        this.contentPlayhead = VastUtils.formatTime(playhead);
    }

    @VisibleForTesting
    String generateCacheBuster() {
        return String.valueOf((int)(Math.random() * 90_000_000 + 10_000_000));
    }

    // Replaces the VAST macros in the given URL; error code defaults to 900
    String expandMacros(@NonNull String text) {
        // The cache buster goes in as is, while the playhead and asset URI are URL-encoded, and
        // empty values become an empty string.
        return text.replace("[CACHEBUSTING]", cacheBuster)
                    .replace("[ERRORCODE]", !TextUtils.isEmpty(errorCode) ? errorCode : "900")
                    .replace("[CONTENTPLAYHEAD]", !TextUtils.isEmpty(contentPlayhead) ? AdUtils.urlEncode(contentPlayhead) : "")
                    .replace("[ASSETURI]", !TextUtils.isEmpty(assetUri) ? AdUtils.urlEncode(assetUri) : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order errorCode, contentPlayhead, cacheBuster, assetUri, which the Parcel
        // constructor mirrors.
        dest.writeString(this.errorCode);
        dest.writeString(this.contentPlayhead);
        dest.writeString(this.cacheBuster);
        dest.writeString(this.assetUri);
    }

    protected Macros(Parcel in) {
        this.errorCode = in.readString();
        this.contentPlayhead = in.readString();
        this.cacheBuster = in.readString();
        this.assetUri = in.readString();
    }

    public static final Creator<Macros> CREATOR = new Creator<Macros>() {
        @Override
        public Macros createFromParcel(Parcel source) {
            return new Macros(source);
        }

        @Override
        public Macros[] newArray(int size) {
            return new Macros[size];
        }
    };
}
