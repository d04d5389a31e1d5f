/*
 * Builds the XML text of one linear creative. Tracking events, video clicks and media files are
 * collected through the add methods, then written in insertion order into their wrapper elements
 * by toXml. Each child object writes its own element three levels below the Creative element.
 */
package com.core.adnsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear creative: its duration, tracking events, video clicks and media files.
 */
class VastCreative extends VastBase {
    private String mAdId;
    private String mDuration;
    private final List<VastTracking> mTrackings = new ArrayList<>();
    private final List<VastVideoClick> mVideoClicks = new ArrayList<>();
    private final List<VastMediaFile> mMediaFiles = new ArrayList<>();

    public void setAdId(String adId) {
        mAdId = adId;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public void addTracking(VastTracking tracking) {
        mTrackings.add(tracking);
    }

    public void addVideoClick(VastVideoClick click) {
        mVideoClicks.add(click);
    }

    public void addMediaFile(VastMediaFile mediaFile) {
        mMediaFiles.add(mediaFile);
    }

    public String toXml(int indent) {
        StringBuilder xml = new StringBuilder();
        // An unset AdID prints as the text "null", since String.format shows a null that way.
        xml.append(String.format("%s<Creative AdID=\"%s\">\n", getIndentSpan(indent), mAdId));
        xml.append(String.format("%s<Linear>\n", getIndentSpan(indent + 1)));
        // Duration is written as stored, without CDATA; the caller supplies it already formatted.
        xml.append(String.format("%s<Duration>%s</Duration>\n", getIndentSpan(indent + 2), mDuration));
        xml.append(String.format("%s<TrackingEvents>\n", getIndentSpan(indent + 2)));
        // Children sit at indent + 3, one level inside their wrapper element at indent + 2.
        for (VastTracking tracking : mTrackings) {
            xml.append(tracking.toXml(indent + 3));
        }
        // Each wrapper element is written even when its list is empty.
        xml.append(String.format("%s</TrackingEvents>\n", getIndentSpan(indent + 2)));
        xml.append(String.format("%s<VideoClicks>\n", getIndentSpan(indent + 2)));
        for (VastVideoClick click : mVideoClicks) {
            xml.append(click.toXml(indent + 3));
        }
        xml.append(String.format("%s</VideoClicks>\n", getIndentSpan(indent + 2)));
        xml.append(String.format("%s<MediaFiles>\n", getIndentSpan(indent + 2)));
        for (VastMediaFile mediaFile : mMediaFiles) {
            xml.append(mediaFile.toXml(indent + 3));
        }
        xml.append(String.format("%s</MediaFiles>\n", getIndentSpan(indent + 2)));
        xml.append(String.format("%s</Linear>\n", getIndentSpan(indent + 1)));
        xml.append(String.format("%s</Creative>\n", getIndentSpan(indent)));
        return xml.toString();
    }
}
