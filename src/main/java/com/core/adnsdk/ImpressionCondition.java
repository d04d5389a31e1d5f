/*
 * Holds the conditions an ad view must meet before it counts as impressed: how long it must be on
 * screen, how much of its area must show, and which tracking mode applies. The public constructors
 * always use 1000 ms and 100 % and vary only the mode, so other thresholds can only arrive through
 * a Parcel. It travels as a Parcelable, and writeToParcel writes its three fields in the order the
 * Parcel constructor reads them back.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

class ImpressionCondition implements Parcelable {
    private static final long DEFAULT_DISPLAY_TIME = 1 * 1000L; // milliseconds
    private static final long DEFAULT_DISPLAY_PERCENTAGE = 100; // percentage

    private static final ImpressionMode DEFAULT_IMPRESSION_MODE = ImpressionMode.DEFAULT;

    /**
     * In the impression tracker, AUTO_PLAY also starts and pauses the ad's video and keeps
     * tracking after the impression; DEFAULT only measures visibility.
     */
    enum ImpressionMode implements Parcelable {
        DEFAULT,
        AUTO_PLAY;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Sent as the ordinal, so writer and reader must share the same constant order;
            // reordering the enum maps old numbers to other modes.
            parcel.writeInt(ordinal());
        }

        public static final Parcelable.Creator<ImpressionMode> CREATOR = new Parcelable.Creator<ImpressionMode>() {
            @Override
            public ImpressionMode createFromParcel(Parcel in) {
                // A number outside the enum's range throws ArrayIndexOutOfBoundsException.
                return ImpressionMode.values()[in.readInt()];
            }

            @Override
            public ImpressionMode[] newArray(int size) {
                return new ImpressionMode[size];
            }
        };
    }

    private final long mNeedTimeOnDisplay;
    private final long mNeedPercentageOnDisplay;
    private final ImpressionMode mImpressionMode;

    public ImpressionCondition() {
        mNeedTimeOnDisplay = DEFAULT_DISPLAY_TIME;
        mNeedPercentageOnDisplay = DEFAULT_DISPLAY_PERCENTAGE;
        mImpressionMode = DEFAULT_IMPRESSION_MODE;
    }

    public ImpressionCondition(ImpressionMode mode) {
        mNeedTimeOnDisplay = DEFAULT_DISPLAY_TIME;
        mNeedPercentageOnDisplay = DEFAULT_DISPLAY_PERCENTAGE;
        mImpressionMode = mode;
    }

    // milliseconds
    public long getNeedTimeOnDisplay() {
        return mNeedTimeOnDisplay;
    }

    public long getNeedPercentageOnDisplay() {
        return mNeedPercentageOnDisplay;
    }

    public ImpressionMode getImpressionMode() {
        return mImpressionMode;
    }

    // For Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mNeedTimeOnDisplay);
        parcel.writeLong(mNeedPercentageOnDisplay);
        // writeParcelable stores the enum's class name before its data, which is why the Parcel
        // constructor passes the enum's class loader.
        parcel.writeParcelable(mImpressionMode, flags);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: time, percentage, then mode.
     */
    public ImpressionCondition(Parcel in) {
        mNeedTimeOnDisplay = in.readLong();
        mNeedPercentageOnDisplay = in.readLong();
        mImpressionMode = in.readParcelable(ImpressionMode.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImpressionCondition> CREATOR = new Parcelable.Creator<ImpressionCondition>() {
        public ImpressionCondition createFromParcel(Parcel in) {
            return new ImpressionCondition(in);
        }

        public ImpressionCondition[] newArray(int size) {
            return new ImpressionCondition[size];
        }
    };

}
