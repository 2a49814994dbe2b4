/*
 * Stores a VAST skip offset as either a duration or a percentage, with -1 meaning unset for each.
 * isSkippable decides whether the offset allows a skip at all.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;

class SkipOffset implements Parcelable {
    /**
     * -1 marks that no duration offset was set.
     */
    private long durationOffset = -1;
    @IntRange(from = -1, to = 99)
    private int percentOffset = -1;

    public void setDurationOffset(long durationOffset) {
        this.durationOffset = durationOffset;
    }

    public void setPercentOffset(@IntRange(from = 1, to = 99) int percentOffset) {
        this.percentOffset = percentOffset;
    }

    public boolean isSkippable() {
        // A percentage of 1 to 99 is enough on its own; the duration is checked only when the
        // percentage is out of range. Example: percent -1 with duration 0 gives false, and percent
        // 25 gives true whatever the duration.
        if (percentOffset >= 1 && percentOffset <= 99) {
            return true;
        }
        if (durationOffset >= 1) {
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelled as long then int, matching the read order in the Parcel constructor.
        dest.writeLong(this.durationOffset);
        dest.writeInt(this.percentOffset);
    }

    public SkipOffset() {
    }

    protected SkipOffset(Parcel in) {
        this.durationOffset = in.readLong();
        this.percentOffset = in.readInt();
    }

    public static final Creator<SkipOffset> CREATOR = new Creator<SkipOffset>() {
        @Override
        public SkipOffset createFromParcel(Parcel source) {
            return new SkipOffset(source);
        }

        @Override
        public SkipOffset[] newArray(int size) {
            return new SkipOffset[size];
        }
    };
}
