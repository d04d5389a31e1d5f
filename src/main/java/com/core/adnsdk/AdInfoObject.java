/*
 * Abstract holder for one ad's identifiers, text, media resources, trackers and analytics session,
 * read through getters. The constructor assigns nothing, so every field keeps its default (null,
 * -1 or an empty impression list) unless a subclass sets it. The getters return the stored
 * references themselves, so a caller that changes a returned tracker list changes the ad's own
 * list.
 */
package com.core.adnsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Define ad information abstract class, used to interact with the application layer.
 */
abstract class AdInfoObject {

    private static final String TAG = "AdInfoObject";

    protected String mPlaceId           = null;
    protected String mPlaceName         = null;
    protected String mCtvId             = null;
    protected String mCmpId             = null;
    protected String mGrpId             = null;

    protected String mAdTitle           = null;
    protected String mAdSubTitle        = null;
    protected String mAdDescription     = null;
    protected String mAdCtaText         = null;
    protected double mAdScore           = -1;       /* score, e.g. 4.4 */
    protected long   mAdViewTimes       = -1;       /* view times, e.g. 2000+ */
    protected AdImage mAdImage          = null;
    protected AdImage mAdIcon           = null;
    protected AdVideo mAdVideo          = null;
    protected AdImage mAdCover          = null;

    protected Trigger mAdTrigger        = null;
    /**
     * Has no initializer, so it is null until a subclass sets it; AdInfoQueue.poll checks it for
     * null before sending analytics.
     */
    protected Session mSession;
    protected ImpressionCondition mImpressionCondition         = null;
    /**
     * Impression trackers start as an empty list, while click trackers stay null until they are
     * set.
     */
    protected List<Tracker>mImpressionTrackers                 = new ArrayList<>();
    protected List<Tracker>mClickTrackers;
    protected String mAdDestinationURL                         = null;

    AdInfoObject(String placeId, String placeName, AdInfoType adInfoType, final JSONObject ad, final SDKSessionPrefs sdkSessionPrefs) {

    }

    String getPlaceId() { return mPlaceId; }

    String getPlaceName() { return mPlaceName; }

    String getCreativeId() {
        return mCtvId;
    }

    String getGroupId() {
        return mGrpId;
    }

    String getCampaignId() {
        return mCmpId;
    }

    String getAdTitle() { return mAdTitle; }

    String getAdSubTitle() { return mAdSubTitle; }

    String getAdDescription() {
        return mAdDescription;
    }

    String getAdCtaText() { return mAdCtaText; }

    /**
     * Boxes the primitive score; -1 means no score was set.
     */
    Double getAdScore() { return mAdScore; }

    /**
     * -1 means no view count was set.
     */
    long getAdViewTimes() { return mAdViewTimes; }

    Trigger getAdTrigger() { return mAdTrigger; }

    Session getSession() { return mSession; }

    ImpressionCondition getImpressionCondition() {
        return mImpressionCondition;
    }

    List<Tracker> getImpressionTrackers() {
        return mImpressionTrackers;
    }

    List<Tracker> getClickTrackers() {
        return mClickTrackers;
    }

    String getAdDestinationURL() {
        return mAdDestinationURL;
    }

    AdImage getAdImageResource() {
        return mAdImage;
    }

    AdImage getAdIconResource() {
        return mAdIcon;
    }

    AdVideo getAdVideoResource() {
        return mAdVideo;
    }

    AdImage getAdCoverResource() { return mAdCover; }
}
