/*
 * Holds one VAST Tracking entry: an event name, an optional offset and the URL text. It is filled
 * by the setters or by fromXml, and toXml writes it back as one indented Tracking line.
 */
package com.core.adnsdk;

import org.w3c.dom.Element;

class VastTracking extends VastBase {
    private final static String TAG = "VastTracking";

    private String mEvent;

    private String mOffset;

    private String mText;

    public VastTracking() {
    }

    public VastTracking(String event, String offset, String text) {
        mEvent = event;
        mOffset = offset;
        mText = text;
    }

    public void setEvent(String event) {
        mEvent = event;
    }

    public void setOffset(String offset) {
        mOffset = offset;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Any element not named Tracking returns false and leaves the fields as they were. DOM
     * getAttribute returns an empty string for an absent attribute, so a parsed entry without
     * offset stores "" rather than null.
     */
    public boolean fromXml(Element trackingNode) {
        if (!trackingNode.getTagName().equals("Tracking")) {
            return false;
        }

        setEvent(trackingNode.getAttribute("event"));
        setOffset(trackingNode.getAttribute("offset"));

        String text = trackingNode.getTextContent().trim();
        setText(text);
        return true;
    }

    public String toXml(int indent) {
        String strXml = "";
        // A null offset and an empty offset both take the second branch, so a parsed element
        // without an offset is written back without offset="".
        if (mOffset != null && !mOffset.equals(""))
            strXml += String.format(
                    "%s<Tracking event=\"%s\" offset=\"%s\">%s</Tracking>\n",
                    getIndentSpan(indent + 0),
                    mEvent, mOffset, wrapCDATA(mText));
        else
            strXml += String.format(
                    "%s<Tracking event=\"%s\">%s</Tracking>\n",
                    getIndentSpan(indent + 0),
                    mEvent, wrapCDATA(mText));

        return strXml;
    }
}
