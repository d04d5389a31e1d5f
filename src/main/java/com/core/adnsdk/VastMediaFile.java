/*
 * Holds one media file's attributes and URL, and writes them as a single MediaFile line whose text
 * is wrapped in CDATA.
 */
package com.core.adnsdk;

class VastMediaFile extends VastBase {
    private String mId;
    private String mDelivery;
    private String mType;
    private String mWidth;
    private String mHeight;
    private String mText;

    public void setId(String id) {
        mId = id;
    }

    public void setDelivery(String delivery) {
        mDelivery = delivery;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setWidth(String width) {
        mWidth = width;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public void setText(String text) {
        mText = text;
    }

    public String toXml(int indent) {
        // Width and height are kept as strings and printed as given; an unset attribute prints as
        // the text "null".
        return String.format("%s<MediaFile id=\"%s\" delivery=\"%s\" type=\"%s\" width=\"%s\" height=\"%s\">%s</MediaFile>\n",
                getIndentSpan(indent), mId, mDelivery, mType, mWidth, mHeight, wrapCDATA(mText));
    }
}
