/*
 * Abstract Parcelable holding an ad resource's metadata and URL. The constructor derives mFileName
 * from the URL, and updateContentPath later joins a directory with that name. writeToParcel and
 * the Parcel constructor must keep the same field order, or fields are read back into the wrong
 * members.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AdResource implements Parcelable {
    private static final String TAG = "AdResource";

    protected String mName;
    protected String mType;
    protected String mFormat;
    protected int mWidth;
    protected int mHeight;
    protected long mSize;
    protected String mMd5;
    protected String mUrl;
    protected String mFileName;
    /**
     * Empty string until updateContentPath is called.
     */
    protected String mContentPath;

    public AdResource(String name, String type, String format, int width, int height, long size, String md5, String url) {
        mName = name;
        mType = type;
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mSize = size;
        mMd5 = md5;
        mUrl = url;
        mFileName = getFileNameFromUrl(url);
        mContentPath = "";
    }

    /**
     * Takes the text after the last '/' and strips everything from the last '.', unless that dot
     * is the first character. Example: "a/b/img.v2.png" gives "img.v2"; ".png" stays ".png"; a URL
     * ending in '/' gives "". url must be non-null, or lastIndexOf throws NullPointerException.
     */
    private String getFileNameFromUrl(String url) {
        String fileName;
        // With no '/', lastIndexOf returns -1, so startIdx is 0 and the whole string is used.
        int startIdx = url.lastIndexOf('/') + 1;
        int endIdx = url.length();

        if (endIdx > startIdx) {
            fileName = url.substring(startIdx, endIdx);
        } else {
            fileName = "";
        }
        if (fileName.lastIndexOf('.') > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }

        return fileName;
    }


    void setName(String name) {
        mName = name;
    }

    void setType(String type) {
        mType = type;
    }

    void setFormat(String format) {
        mFormat = format;
    }

    void setWidth(int width) {
        mWidth = width;
    }

    void setHeight(int height) {
        mHeight = height;
    }

    void setSize(long size) {
        mSize = size;
    }

    void setMd5(String md5) {
        mMd5 = md5;
    }

    void setUrl(String url) {
        mUrl = url;
    }

    void setFileName(String fileName) {
        mFileName = fileName;
    }


    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getSize() {
        return mSize;
    }

    public String getMd5() {
        return mMd5;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getContentPath() {
        return mContentPath;
    }

    /**
     * Uses mFileName with its extension already stripped; setUrl leaves mFileName unchanged, so
     * only setFileName alters the name joined here.
     */
    public void updateContentPath(String resourcePath) {
        mContentPath = Utils.concatPath(resourcePath, mFileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout read by the Parcel constructor below.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mName);
        parcel.writeString(mType);
        parcel.writeString(mFormat);
        parcel.writeInt(mWidth);
        parcel.writeInt(mHeight);
        parcel.writeLong(mSize);
        parcel.writeString(mMd5);
        parcel.writeString(mUrl);
        parcel.writeString(mFileName);
        parcel.writeString(mContentPath);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, including mContentPath.
     */
    public AdResource(Parcel in) {
        mName = in.readString();
        mType = in.readString();
        mFormat = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mSize = in.readLong();
        mMd5 = in.readString();
        mUrl = in.readString();
        mFileName = in.readString();
        mContentPath = in.readString();
    }
}
