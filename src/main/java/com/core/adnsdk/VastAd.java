/*
 * Builds the XML text of one VAST inline ad. The caller fills the fields through the setters and
 * adds VastCreative objects in the order they should appear, then calls toXml. Each creative
 * writes its own XML nested four levels inside the VAST element.
 */
package com.core.adnsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A VAST document holding one inline ad.
 */
class VastAd extends VastBase {
    private String mVersion;
    private String mId;
    private String mAdSystem;
    private String mAdTitle;
    private String mDescription;
    /**
     * Kept in insertion order; toXml writes the creatives in that same order.
     */
    private final List<VastCreative> mCreatives = new ArrayList<>();

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setAdSystem(String adSystem) {
        mAdSystem = adSystem;
    }

    public void setAdTitle(String adTitle) {
        mAdTitle = adTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void addCreative(VastCreative creative) {
        mCreatives.add(creative);
    }

    public String toXml(int indent) {
        StringBuilder xml = new StringBuilder();
        // The XML declaration is indented too, so it starts the text only when indent is 0.
        xml.append(String.format("%s<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", getIndentSpan(indent)));
        // An unset version or id prints as the text "null", because String.format shows a null
        // that way. Unset AdSystem, AdTitle and Description become empty CDATA sections instead.
        xml.append(String.format("%s<VAST version=\"%s\">\n", getIndentSpan(indent), mVersion));
        xml.append(String.format("%s<Ad id=\"%s\">\n", getIndentSpan(indent + 1), mId));
        xml.append(String.format("%s<InLine>\n", getIndentSpan(indent + 2)));
        xml.append(String.format("%s<AdSystem>%s</AdSystem>\n", getIndentSpan(indent + 3), wrapCDATA(mAdSystem)));
        xml.append(String.format("%s<AdTitle>%s</AdTitle>\n", getIndentSpan(indent + 3), wrapCDATA(mAdTitle)));
        xml.append(String.format("%s<Description>%s</Description>\n", getIndentSpan(indent + 3), wrapCDATA(mDescription)));
        xml.append(String.format("%s<Creatives>\n", getIndentSpan(indent + 3)));
        // With indent 0, each Creative starts at level 4, i.e. eight spaces.
        for (VastCreative creative : mCreatives) {
            xml.append(creative.toXml(indent + 4));
        }
        // Creatives is written even when empty, as an open and a close tag with nothing between.
        xml.append(String.format("%s</Creatives>\n", getIndentSpan(indent + 3)));
        xml.append(String.format("%s</InLine>\n", getIndentSpan(indent + 2)));
        xml.append(String.format("%s</Ad>\n", getIndentSpan(indent + 1)));
        xml.append(String.format("%s</VAST>\n", getIndentSpan(indent)));
        return xml.toString();
    }
}
