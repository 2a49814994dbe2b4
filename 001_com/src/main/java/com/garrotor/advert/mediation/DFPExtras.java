package com.garrotor.advert.mediation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The extra parameters of a Google DFP ad: the {@link VerveExtras} a host app puts into the custom event
 * extras under {@link VerveExtras#EXTRAS_LABEL}.
 */
public class DFPExtras extends VerveExtras {

    public DFPExtras() {
        super();
    }

    protected DFPExtras(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DFPExtras> CREATOR = new Parcelable.Creator<DFPExtras>() {
        public DFPExtras createFromParcel(Parcel source) {
            return new DFPExtras(source);
        }

        public DFPExtras[] newArray(int size) {
            return new DFPExtras[size];
        }
    };
}
