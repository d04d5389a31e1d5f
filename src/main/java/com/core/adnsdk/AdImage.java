/*
 * An image ad resource that adds no fields of its own to AdResource. Construction, parceling and
 * unparceling all pass straight to the base class, and CREATOR rebuilds instances through the
 * Parcel constructor.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AdImage extends AdResource {

    public AdImage(String name, String type, String format, int width, int height, long size, String checksum, String url) {
        super(name, type, format, width, height, size, checksum, url);
    }

    /**
     * Builds one AdImage from a single ad's JSON object.
     */
    interface AdImageFactory {
        AdImage doParse(JSONObject ad);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AdImage> CREATOR = new Parcelable.Creator<AdImage>() {
        @Override
        public AdImage createFromParcel(Parcel source) {return new AdImage(source);}

        @Override
        public AdImage[] newArray(int size) {return new AdImage[size];}
    };

    /**
     * Reads back exactly what AdResource.writeToParcel wrote, since writeToParcel here adds
     * nothing of its own.
     */
    public AdImage(Parcel in) { super(in); }
}
