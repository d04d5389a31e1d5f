/*
 * Turns one ad JSON object into AdInfoObject fields: ids, destination URL, trigger, texts, image,
 * icon, video and cover resources, impression mode and tracker lists. It then registers itself
 * with its Session. The object is parsed only when both "cmp" and "grp" are JSON objects;
 * otherwise the constructor returns right after the superclass call. Resource URLs are resolved
 * against a "file_url" template read from prefs for the place. That resolution goes through
 * getFileUrl, which both inner factories and the cover logic share.
 */
package com.core.adnsdk;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class GMobiAdInfoObject extends AdInfoObject {
    // Tag for log
    private static final String TAG = "GMobiAdInfoObject";

    /**
     * Several keys share the string "id", but each is read from a different object: the ad itself,
     * "cmp" or "grp".
     */
    public static final String ADID_KEY = "id";

    public static final String ADPLAY_PARAM_KEY = "adplay";

    public static final String CTV_ID_KEY = "id";

    public static final String CMP_KEY = "cmp";

    public static final String CMP_ID_KEY = "id";
    public static final String CMP_TYPE_KEY = "t";
    public static final String CMP_URL_KEY = "url";

    public static final String GRP_KEY = "grp";

    public static final String GRP_ID_KEY = "id";

    public static final String VIDEO_URL_KEY = "url";

    public static final String VIDEO_WIDTH_KEY = "width";

    public static final String VIDEO_HEIGHT_KEY = "height";

    public static final String VIDEO_LENGTH_KEY = "time";

    public static final String VIDEO_MUTE_KEY = "cs";

    public static final String VIDEO_FULLSCREEN_KEY = "cfs";

    public static final String VIDEO_COVER_KEY = "c_image";

    public static final String VIDEO_SIZE_KEY = "size";

    public static final String INFO_TITLE_KEY = "title";

    public static final String INFO_SUBTITLE_KEY = "subtitle";

    public static final String INFO_BODY_KEY = "body";

    public static final String INFO_CTA_KEY = "cta";

    public static final String INFO_WHATISTHIS_KEY = "bw";

    public static final String INFO_RATE_KEY = "rate";

    public static final String RES_ICON_KEY = "icon";

    public static final String RES_IMAGE_KEY = "image";

    public static final String RES_VIDEO_KEY = "video";

    public static final String PARAM_URL_KEY = "url";
    public static final String PARAM_WIDTH_KEY = "w";
    public static final String PARAM_HEIGHT_KEY = "h";

    /**
     * Calling order matters inside: mSession must exist before the destination URL is built, and
     * the session update runs last.
     */
    GMobiAdInfoObject(String placeId, String placeName, AdInfoType adInfoType, JSONObject ad, SDKSessionPrefs prefs) {
        super(placeId, placeName, adInfoType, ad, prefs);
        VLog.i(TAG, "AdInfoObject init(" + this + ")");

        JSONObject campaign = ad.optJSONObject(CMP_KEY);
        JSONObject group = ad.optJSONObject(GRP_KEY);
        // If either object is missing, none of the fields below are set by this class.
        if(campaign == null || group == null) {
            return;
        }

        mPlaceId = placeId;
        mPlaceName = placeName;

        // The full place type name is used both to create the Session and in the final
        // updateAdInfo call.
        String placeType = AdInfoType.getPlaceTypeFullName(adInfoType.placeType);
        mSession = new Session(placeId, placeType);

        // optString without a default gives "" when "id" is absent.
        mCtvId = ad.optString(CTV_ID_KEY);
        mGrpId = group.optString(GRP_ID_KEY, "");
        mCmpId = campaign.optString(CMP_ID_KEY, "");
        // The campaign URL keeps its own query and gains next_cta_sid set to the token of this
        // Session's CTA analytics. An absent "url" yields just "?next_cta_sid=..." built on an
        // empty base.
        mAdDestinationURL = Uri.parse(campaign.optString(CMP_URL_KEY, "")).buildUpon()
                .appendQueryParameter("next_cta_sid", mSession.getCTAAnalytics().getSessionToken())
                .build().toString();
        String actionType = campaign.optString(CMP_TYPE_KEY, "");

        JSONObject actionParams = ad.optJSONObject(ADPLAY_PARAM_KEY);

        // The trigger receives the action type from "t", the optional "adplay" params (which may
        // be null) and the already-extended destination URL.
        mAdTrigger = new Trigger(actionType, actionParams, mAdDestinationURL);

        // A null default keeps missing texts as null rather than empty strings.
        mAdTitle = ad.optString(INFO_TITLE_KEY, null);

        mAdSubTitle = ad.optString(INFO_SUBTITLE_KEY, null);

        mAdDescription = ad.optString(INFO_BODY_KEY, null);

        mAdCtaText = ad.optString(INFO_CTA_KEY, null);

        // -1 and -1.0 mark a missing "bw" or "rate" value.
        mAdViewTimes = ad.optLong(INFO_WHATISTHIS_KEY, -1);

        mAdScore = ad.optDouble(INFO_RATE_KEY, -1.0);

        // The template is expected to contain "{id}", which getFileUrl replaces with each resource
        // name.
        String fileUrl = prefs.getString(placeId, "file_url");

        MyAdImageFactory imageFactory = new MyAdImageFactory(fileUrl);
        // The factory returns null when the JSON is missing or has an empty url, so names are set
        // only on parsed resources.
        mAdImage = imageFactory.doParse(ad.optJSONObject(RES_IMAGE_KEY));
        if(mAdImage != null) {
            mAdImage.setName("image");
        }
        mAdIcon = imageFactory.doParse(ad.optJSONObject(RES_ICON_KEY));
        if(mAdIcon != null) {
            mAdIcon.setName("icon");
        }

        MyAdVideoFactory videoFactory = new MyAdVideoFactory(fileUrl);
        mAdVideo = videoFactory.doParse(ad.optJSONObject(RES_VIDEO_KEY));
        if(mAdVideo != null) {
            mAdVideo.setName("video");
        }

        // The cover is built only when the video parsed and "c_image" is non-empty. It borrows the
        // video's width and height.
        JSONObject video = ad.optJSONObject(RES_VIDEO_KEY);
        if(mAdVideo != null && video != null) {
            String coverUrl = video.optString(VIDEO_COVER_KEY, "");
            if(TextUtils.isEmpty(coverUrl)) {
                mAdCover = null;
            }
            else {
                mAdCover = new AdImage("",
                        "image", "png", mAdVideo.getWidth(), mAdVideo.getHeight(), 0, null,
                        getFileUrl(fileUrl, coverUrl));
            }
            if(mAdCover != null) {
                mAdCover.setName("cover");
            }
        }

        // AUTO_PLAY is chosen whenever a "video" object is present, even if mAdVideo ended up null
        // because its url was empty.
        if(video != null) {
            mImpressionCondition = new ImpressionCondition(ImpressionCondition.ImpressionMode.AUTO_PLAY);
        }
        else {
            mImpressionCondition = new ImpressionCondition();
        }

        // Both lists are created even when there are no trackers, so they are never null after a
        // full parse.
        mImpressionTrackers = new ArrayList<>();
        mClickTrackers = new ArrayList<>();

        JSONArray trackers = ad.optJSONArray("trackers");
        if(trackers != null) {
            // Each tracker entry needs a "type" and a "url" array. Only "impression" and "click"
            // are kept, and each URL becomes its own Tracker. For example, an impression entry
            // with two URLs adds two impression trackers.
            for(int i = 0; i < trackers.length(); i++) {
                JSONObject data = trackers.optJSONObject(i);
                if(data != null) {
                    String type = data.optString("type");
                    JSONArray urls = data.optJSONArray("url");
                    if(urls != null) {
                        if(type.equals("impression")) {
                            for(int j = 0; j < urls.length(); j++) {
                                mImpressionTrackers.add(new Tracker(type, urls.optString(j)));
                            }
                        }
                        else if(type.equals("click")) {
                            for(int j = 0; j < urls.length(); j++) {
                                mClickTrackers.add(new Tracker(type, urls.optString(j)));
                            }
                        }
                    }
                }
            }
        }

        // This runs after every field is set, so the session receives the completed object.
        mSession.updateAdInfo(placeId, placeName, placeType, this);
    }

    /**
     * Empty names give "", names containing "://" are returned unchanged, and anything else
     * replaces every "{id}" in the template. For example, "files/{id}" with "a.png" gives
     * "files/a.png".
     */
    private String getFileUrl(String serverUrlContainer, String resName) {
        if (resName == null || TextUtils.isEmpty(resName)) {
            return "";
        } else if (resName.contains("://")) {
            return resName;
        } else {
            return serverUrlContainer.replace("{id}", resName);
        }
    }

    /**
     * Reads "url", "w" and "h", with width and height defaulting to 0. It always reports type
     * "image", format "png" and size 0.
     */
    private class MyAdImageFactory implements AdImage.AdImageFactory {
        private final String mFileUrl;

        MyAdImageFactory(String url) {
            mFileUrl = url;
        }

        @Override
        public AdImage doParse(JSONObject json) {
            if (json != null) {
                String resUrl = json.optString(PARAM_URL_KEY, "");
                int width = json.optInt(PARAM_WIDTH_KEY, 0);
                int height = json.optInt(PARAM_HEIGHT_KEY, 0);
                if (TextUtils.isEmpty(resUrl)) {
                    return null;
                } else {
                    return new AdImage(
                            "", "image", "png", width, height, 0, null,
                            getFileUrl(mFileUrl, resUrl));
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Reads url, width, height, "time" as a float, "cs" as muted and "cfs" as fullscreen, with
     * false or 0 as defaults. The format is always "mp4" and the byte size comes from "size".
     */
    private class MyAdVideoFactory implements AdVideo.AdVideoFactory {
        private final String mFileUrl;

        MyAdVideoFactory(String url) {
            mFileUrl = url;
        }

        @Override
        public AdVideo doParse(JSONObject json) {
            if (json != null) {
                String resUrl = json.optString(VIDEO_URL_KEY, "");
                int width = json.optInt(VIDEO_WIDTH_KEY, 0);
                int height = json.optInt(VIDEO_HEIGHT_KEY, 0);
                float length = (float)json.optDouble(VIDEO_LENGTH_KEY, 0);
                boolean muted = json.optBoolean(VIDEO_MUTE_KEY, false);
                boolean fullscreen = json.optBoolean(VIDEO_FULLSCREEN_KEY, false);
                long size = json.optLong(VIDEO_SIZE_KEY, 0);
                if (TextUtils.isEmpty(resUrl)) {
                    return null;
                } else {
                    return new AdVideo(
                            "", "video", "mp4", width, height, size, null,
                            getFileUrl(mFileUrl, resUrl), length, muted, fullscreen);
                }
            }
            else {
                return null;
            }
        }
    }
}
