/*
 * A tracking URL tagged with the event it reports, with the event name parsed into an int code at
 * construction. VideoAd.addTrackings groups these objects by that code.
 */
package com.garrotor.advert.vast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.VisibleForTesting;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public class Tracking implements Parcelable {
    private String url;
    private int eventType;

    Tracking(String event, String url) {
        this.url = url;
        // Only the parsed int is kept, so the event name string cannot be recovered later.
        this.eventType = VastConstants.TrackingEvents.parseTrackingEvent(event);
    }

    public String getUrl() {
        return url;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // URL first, event code second, matching the Parcel constructor.
        dest.writeString(this.url);
        dest.writeInt(this.eventType);
    }

    protected Tracking(Parcel in) {
        this.url = in.readString();
        this.eventType = in.readInt();
    }

    public static final Creator<Tracking> CREATOR = new Creator<Tracking>() {
        @Override
        public Tracking createFromParcel(Parcel source) {
            return new Tracking(source);
        }

        @Override
        public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };
}
