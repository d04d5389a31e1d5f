/*
 * Turns one ad's JSON object into the fields inherited from AdInfoObject: ids, texts, click
 * action, image, icon, cover and video resources, and the impression rule. All parsing happens in
 * the constructor, which then registers the filled object with a new Session. If the "ids" or
 * "text" object is absent, the constructor returns right after the superclass call and leaves
 * these fields unset. Each entry in the resources array is routed by its resourceName to one of
 * two inner factories. Both factories read the same resource keys plus a key/value meta list. The
 * session must exist before the destination URL is built, because the URL carries the session's
 * CTA token.
 */
package com.core.adnsdk;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ApplauseAdInfoObject extends AdInfoObject {

    private static final String TAG = "GMobiAdInfoObject";

    // ad keys
    private static final String CAMPAIGN_TYPE = "campaignType";
    private static final String CREATIVE_TYPE = "creativeType";

    /**
     * Each key below a parent key is read from that parent's nested object: the IDS_ keys from
     * "ids", the TEXT_ keys from "text", and the ACTION_ keys from "action".
     */
    private static final String IDS = "ids";
    private static final String IDS_PLACEMENT_ID = "placementId";
    private static final String IDS_CAMPAIGN_ID = "campaignId";
    private static final String IDS_AUDIENCE_GROUP_ID = "audienceGroupId";
    private static final String IDS_CREATIVE_ID = "creativeId";

    private static final String TEXT = "text";
    private static final String TEXT_MAIN_TITLE = "mainTitle";
    private static final String TEXT_SUB_TITLE = "subTitle";
    private static final String TEXT_DESCRIPTION_TEXT = "descriptionText";
    private static final String TEXT_CALL_TO_ACTION_TEXT = "callToActionText";

    private static final String ACTION = "action";
    private static final String ACTION_ACTION_TYPE = "actionType";
    private static final String ACTION_DESTINATION_URL = "destinationUrl";
    private static final String ACTION_ACTION_META = "actionMeta";

    private static final String CONFIG = "config";

    /**
     * Each element of the "resources" array is an object read with the RESOURCES_ keys; its
     * resourceMeta is an array of {"key","value"} objects.
     */
    private static final String RESOURCES = "resources";
    private static final String RESOURCES_RESOURCE_NAME = "resourceName";
    private static final String RESOURCES_RESOURCE_TYPE = "resourceType";
    private static final String RESOURCES_RESOURCE_FORMAT = "resourceFormat";
    private static final String RESOURCES_RESOURCE_URL = "resourceUrl";
    private static final String RESOURCES_RESOURCE_SIZE = "resourceSize";
    private static final String RESOURCES_RESOURCE_MD5 = "md5";
    private static final String RESOURCES_RESOURCE_META = "resourceMeta";


    ApplauseAdInfoObject(String placeId, String placeName, AdInfoType adInfoType, JSONObject ad,
                         SDKSessionPrefs sdkSessionPrefs) {
        super(placeId, placeName, adInfoType, ad, sdkSessionPrefs);
        VLog.i(TAG, "ApplauseAdInfoObject init(" + this + ")");

        // optJSONObject and optJSONArray return null when a key is missing or holds another type,
        // so each of these may be null; only ids and texts are required below.
        JSONObject ids = ad.optJSONObject(IDS);
        JSONObject texts = ad.optJSONObject(TEXT);
        JSONObject action = ad.optJSONObject(ACTION);
        ad.optJSONArray(CONFIG);
        JSONArray resources = ad.optJSONArray(RESOURCES);

        if (ids == null || texts == null) {
            return;
        }

        mPlaceId = placeId;
        mPlaceName = placeName;

        // The full place-type name is used twice, once for the Session and once in updateAdInfo at
        // the end.
        final String placeType = AdInfoType.getPlaceTypeFullName(adInfoType.placeType);
        mSession = new Session(placeId, placeType);

        // Missing ids become empty strings, not null.
        mCtvId = ids.optString(IDS_CREATIVE_ID, "");
        mGrpId = ids.optString(IDS_AUDIENCE_GROUP_ID, "");
        mCmpId = ids.optString(IDS_CAMPAIGN_ID, "");

        // With no action or no destinationUrl, destUrl is "", and the built URL holds only the
        // next_cta_sid query. A destination that already has a query such as x=1 keeps it and
        // gains &next_cta_sid= followed by the encoded token.
        String destUrl = action == null ? "" : action.optString(ACTION_DESTINATION_URL, "");
        Uri uri = Uri.parse(destUrl);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("next_cta_sid", mSession.getCTAAnalytics().getSessionToken());
        mAdDestinationURL = builder.build().toString();

        String actionType = action == null ? "" : action.optString(ACTION_ACTION_TYPE, "");
        // The Trigger gets the token-tagged URL, so a click goes to the same address stored in
        // mAdDestinationURL.
        JSONObject actionMeta = new JSONObject();
        mAdTrigger = new Trigger(actionType, actionMeta, mAdDestinationURL);

        // Unlike the ids, missing text fields default to null, so views showing them must handle
        // null.
        mAdTitle = texts.optString(TEXT_MAIN_TITLE, null);
        mAdSubTitle = texts.optString(TEXT_SUB_TITLE, null);
        mAdDescription = texts.optString(TEXT_DESCRIPTION_TEXT, null);
        mAdCtaText = texts.optString(TEXT_CALL_TO_ACTION_TEXT, null);

        // Set to -1 here; this parser reads no view count or score from the ad.
        mAdViewTimes = -1;
        mAdScore = -1;

        MyAdImageFactory adImageFactory = new MyAdImageFactory();
        MyAdVideoFactory adVideoFactory = new MyAdVideoFactory();

        // The null check sits in the loop condition, so a missing array means zero passes.
        // Non-object entries and unknown names are skipped. A repeated name overwrites the earlier
        // result, even with null when the later entry has no URL.
        for (int i = 0; resources != null && i < resources.length(); i++) {
            JSONObject resource = resources.optJSONObject(i);
            if (resource != null) {
                // check resourceName as imageType
                String resourceName = resource.optString(RESOURCES_RESOURCE_NAME, "");
                if (resourceName.equals("image")) {
                    mAdImage = adImageFactory.doParse(resource);
                } else if (resourceName.equals("icon")) {
                    mAdIcon = adImageFactory.doParse(resource);
                } else if (resourceName.equals("cover")) {
                    mAdCover = adImageFactory.doParse(resource);
                } else if (resourceName.equals("video")) {
                    mAdVideo = adVideoFactory.doParse(resource);
                }
            }
        }

        // Having a parsed video, that is one with a non-empty URL, switches the impression rule to
        // AUTO_PLAY; otherwise the default condition is used.
        if (mAdVideo != null) {
            mImpressionCondition = new ImpressionCondition(ImpressionCondition.ImpressionMode.AUTO_PLAY);
        } else {
            mImpressionCondition = new ImpressionCondition();
        }

        // Both tracker lists start empty; nothing in the ad JSON fills them here.
        mImpressionTrackers = new ArrayList<>();
        mClickTrackers = new ArrayList<>();

        // Called last so the session receives a fully populated object.
        mSession.updateAdInfo(placeId, placeName, placeType, this);
    }

    /**
     * Builds an AdImage from one resource object, or returns null when the object is null or its
     * resourceUrl is empty.
     */
    private class MyAdImageFactory implements AdImage.AdImageFactory {

        @Override
        public AdImage doParse(JSONObject image) {
            if (image == null) {
                return null;
            }

            String resourceName = image.optString(RESOURCES_RESOURCE_NAME, "");
            String resourceType = image.optString(RESOURCES_RESOURCE_TYPE, "");
            String resourceFormat = image.optString(RESOURCES_RESOURCE_FORMAT, "");
            String resourceUrl = image.optString(RESOURCES_RESOURCE_URL, "");
            long resourceSize = image.optLong(RESOURCES_RESOURCE_SIZE, 0);
            String resourceMD5 = image.optString(RESOURCES_RESOURCE_MD5, "");
            JSONArray resourceMeta = image.optJSONArray(RESOURCES_RESOURCE_META);
            int resourceWidth = 0;
            int resourceHeight = 0;

            // For example, meta [{"key":"width","value":"320"},{"key":"height","value":"50"}]
            // gives 320×50, and absent keys leave 0. A non-numeric value makes Integer.parseInt
            // throw NumberFormatException, which escapes doParse and the constructor.
            for (int j = 0; resourceMeta != null && j < resourceMeta.length(); j++) {
                JSONObject meta = resourceMeta.optJSONObject(j);
                if (meta != null) {
                    String key = meta.optString("key", "");
                    String value = meta.optString("value", "");
                    if (key.equals("width")) {
                        resourceWidth = Integer.parseInt(value);
                    } else if (key.equals("height")) {
                        resourceHeight = Integer.parseInt(value);
                    }
                }
            }

            // The URL is checked only after the meta loop, so bad meta throws even for a resource
            // that would have been dropped.
            if (TextUtils.isEmpty(resourceUrl)) {
                return null;
            }

            return new AdImage(resourceName, resourceType, resourceFormat,
                    resourceWidth, resourceHeight,
                    resourceSize, resourceMD5, resourceUrl);
        }
    }

    /**
     * Same parsing as the image factory, plus a "duration" meta key; returns null for a null
     * object or an empty resourceUrl.
     */
    private class MyAdVideoFactory implements AdVideo.AdVideoFactory {

        @Override
        public AdVideo doParse(JSONObject video) {
            if (video == null) {
                return null;
            }

            String resourceName = video.optString(RESOURCES_RESOURCE_NAME, "");
            String resourceType = video.optString(RESOURCES_RESOURCE_TYPE, "");
            String resourceFormat = video.optString(RESOURCES_RESOURCE_FORMAT, "");
            String resourceUrl = video.optString(RESOURCES_RESOURCE_URL, "");
            long resourceSize = video.optLong(RESOURCES_RESOURCE_SIZE, 0);
            String resourceMD5 = video.optString(RESOURCES_RESOURCE_MD5, "");
            JSONArray resourceMeta = video.optJSONArray(RESOURCES_RESOURCE_META);
            int resourceWidth = 0;
            int resourceHeight = 0;
            float resourceDuration = 0;

            for (int j = 0; resourceMeta != null && j < resourceMeta.length(); j++) {
                JSONObject meta = resourceMeta.optJSONObject(j);
                if (meta != null) {
                    String key = meta.optString("key", "");
                    String value = meta.optString("value", "");
                    if (key.equals("width")) {
                        resourceWidth = Integer.parseInt(value);
                    } else if (key.equals("height")) {
                        resourceHeight = Integer.parseInt(value);
                    } else if (key.equals("duration")) {
                        // Parsed as double and narrowed to float, so "15.5" gives 15.5f; a
                        // non-numeric value throws NumberFormatException.
                        resourceDuration = (float) Double.parseDouble(value);
                    }
                }
            }

            // Sound and controls are fixed values and are not read from the resource.
            boolean hasSound = true;
            boolean hasControl = false;

            if (TextUtils.isEmpty(resourceUrl)) {
                return null;
            }

            return new AdVideo(resourceName, resourceType, resourceFormat,
                    resourceWidth, resourceHeight,
                    resourceSize, resourceMD5, resourceUrl,
                    resourceDuration, hasSound, hasControl);
        }
    }
}
