/*
 * Describes a video ad resource, adding duration, default-sound and fullscreen flags to the
 * AdResource fields. It implements Parcelable so instances can be passed between Android
 * components. writeToParcel writes the parent fields first, then the length and both flags, and
 * the Parcel constructor reads them back in that same order, so the two must change together.
 * CREATOR rebuilds instances through that constructor.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AdVideo extends AdResource {
    private final float mLength;
    private final boolean mIsDefaultSound;
    private final boolean mIsFullscreenEnable;

    public AdVideo(String name, String type, String format, int width, int height, long size, String md5, String url, float length, boolean isDefaultSound, boolean isFullScreenEnable) {
        super(name, type, format, width, height, size, md5, url);
        this.mLength = length;
        this.mIsDefaultSound = isDefaultSound;
        this.mIsFullscreenEnable = isFullScreenEnable;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(mLength);
        // Booleans are written as 1 or 0; the reader treats only 1 as true.
        parcel.writeInt(mIsDefaultSound ? 1 : 0);
        parcel.writeInt(mIsFullscreenEnable ? 1 : 0);
    }

    public AdVideo(Parcel in) {
        super(in);
        this.mLength = in.readFloat();
        this.mIsDefaultSound = in.readInt() == 1;
        this.mIsFullscreenEnable = in.readInt() == 1;
    }

    public float getLength() {
        return this.mLength;
    }

    public boolean isDefaultSound() {
        return this.mIsDefaultSound;
    }

    public boolean isFullscreenEnable() {
        return this.mIsFullscreenEnable;
    }

    public static final Parcelable.Creator<AdVideo> CREATOR = new Parcelable.Creator<AdVideo>() {
        @Override
        public AdVideo createFromParcel(Parcel parcel) {
            return new AdVideo(parcel);
        }

        @Override
        public AdVideo[] newArray(int size) {
            return new AdVideo[size];
        }
    };

    /**
     * Implementations build an AdVideo from one ad's JSON object.
     */
    interface AdVideoFactory {
        AdVideo doParse(JSONObject adObjectJSON);
    }
}
