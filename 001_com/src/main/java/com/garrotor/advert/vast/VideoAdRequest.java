/*
 * Video ad request built on VideoRequest: it sets the auto-play and audio flags, gathers a list of
 * video MIME type codes without duplicates and exposes the duration and delivery fields to this
 * package. All state lives in the superclass, so parcelling is left entirely to VideoRequest.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.garrotor.advert.VideoRequest;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdRequest extends VideoRequest {
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setAudioOnStart(boolean audioOnStart) {
        this.audioOnStart = audioOnStart;
    }

    void addVideoMimeType(@IntRange(from = 0, to = 1) int mimeType) {
        // -1 is ignored. The list is created on the first real value, and repeats are skipped; for
        // example, adding 0, 1, 0 gives [0, 1].
        if (mimeType != -1) {
            if (videoMimeTypes == null) {
                videoMimeTypes = new ArrayList<>();
            }
            if (!videoMimeTypes.contains(mimeType)) {
                videoMimeTypes.add(mimeType);
            }
        }
    }

    /**
     * Integer rather than int, so an unset duration comes back as null.
     */
    Integer getDuration() {
        return duration;
    }

    Integer getMinDuration() {
        return minDuration;
    }

    Integer getMaxDuration() {
        return maxDuration;
    }

    boolean isSkip() {
        return skip;
    }

    int getDeliveryType() {
        return deliveryType;
    }

    @Nullable
    List<Integer> getVideoMimeTypes() {
        return videoMimeTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing of its own, so the parcel layout is exactly the superclass's.
        super.writeToParcel(dest, flags);
    }

    public VideoAdRequest() {
    }

    protected VideoAdRequest(Parcel in) {
        // Reading is left entirely to VideoRequest, mirroring writeToParcel.
        super(in);
    }

    public static final Parcelable.Creator<VideoAdRequest> CREATOR = new Parcelable.Creator<VideoAdRequest>() {
        @Override
        public VideoAdRequest createFromParcel(Parcel source) {
            return new VideoAdRequest(source);
        }

        @Override
        public VideoAdRequest[] newArray(int size) {
            return new VideoAdRequest[size];
        }
    };
}
