/*
 * Models a VAST VideoClicks block as one ClickThrough URL plus an ordered list of ClickTracking
 * URLs. fromXml reads both from a VideoClicks element and appends the tracking URLs to the
 * existing list. toXml writes the ClickThrough line and then one ClickTracking line per URL, all
 * at the same indent and with no enclosing VideoClicks tag.
 */
package com.core.adnsdk;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class VastVideoClick extends VastBase {
    private final static String TAG = "VastVideoClick";

    private String mClickThrough;

    private List<String> mClickTrackings = new ArrayList<>();


    public VastVideoClick() { }

    public void setClickThrough(String url) {
        mClickThrough = url;
    }

    public void addClickTracking(String url) {
        mClickTrackings.add(url);
    }



    public boolean fromXml(Element videoClickNode) {
        if (!videoClickNode.getTagName().equals("VideoClicks")){
            return false;
        }
        setClickThrough(getElementTextContent(videoClickNode, "ClickThrough"));
        // getElementsByTagName matches descendants at any depth, not only direct children. Calling
        // fromXml twice on one object appends the same URLs again, so the list then holds
        // duplicates.
        NodeList nodes = videoClickNode.getElementsByTagName("ClickTracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element)nodes.item(i);
            if (!node.getTagName().equals("ClickTracking")) {
                continue;
            }
            String url = node.getTextContent().trim();
            addClickTracking(url);
        }

        return true;
    }


    public String toXml(int indent){
        String strXml = "";
        strXml += String.format("%s<ClickThrough>%s</ClickThrough>\n",getIndentSpan(indent + 0) , wrapCDATA(mClickThrough));

        // Output follows insertion order, so tracking URLs come out in the order they appeared in
        // the parsed XML.
        for (int i = 0; i < mClickTrackings.size(); i++) {
            strXml += String.format("%s<ClickTracking>%s</ClickTracking>\n",getIndentSpan(indent + 0), wrapCDATA(mClickTrackings.get(i)));
        }

        return strXml;
    }
}
