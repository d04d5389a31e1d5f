/*
 * Two immutable strings that can be passed as a Parcel, written and read back in a fixed order;
 * only the URL has a getter here.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A third-party tracker URL of an ad, of type "impression" or "click".
 */
class Tracker implements Parcelable {
    private final String mType;
    private final String mUrl;

    Tracker(String type, String url) {
        mType = type;
        mUrl = url;
    }

    String getUrl() {
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mUrl);
    }

    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the type, which
            // matches the order in writeToParcel; changing the order on either side means changing
            // the other.
            return new Tracker(in.readString(), in.readString());
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };
}
