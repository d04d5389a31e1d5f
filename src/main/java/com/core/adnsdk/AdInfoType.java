/*
 * Lists the supported placement kinds, each with fixed request parameters. Each value carries an
 * image size in dp, capability and format strings, and a one-letter place type. AdInfoQueue reads
 * caps for server reconnects and expands placeType into a full name with getPlaceTypeFullName.
 */
package com.core.adnsdk;

enum AdInfoType {

    /** Ad info type definition. */
    DEFAULT                 (0  , 0  , "video,playable"     , "[]"       , "n", "video", "native"        ),
    BANNER                  (300, 50 , "video,playable"     , "[]"       , "b", "video", "banner"        ),
    BANNER_VIDEO            (300, 50 , "video,playable"     , "['video']", "b", "video", "banner"        ),
    CARD                    (300, 200, "video,playable"     , "[]"       , "n", "video", "native"        ),
    CARD_VIDEO              (300, 50 , "video,playable"     , "['video']", "n", "video", "native"        ),
    INTERSTITIAL            (300, 650, "video,playable"     , "[]"       , "i", "video", "interstitial"  ),
    INTERSTITIAL_VIDEO      (300, 650, "video,playable"     , "['video']", "i", "video", "interstitial"  ),
    REWARD                  (300, 650, "video,playable"     , "[]"       , "i", "video", "reward"        ),
    REWARD_VIDEO            (300, 650, "video,playable"     , "['video']", "i", "video", "reward"        );

    /**
     * Image size in dp; DEFAULT is 0 by 0.
     */
    public final int imageWidthDps;
    public final int imageHeightDps;
    public final String caps;
    /**
     * "['video']" for the _VIDEO variants and "[]" for all others.
     */
    public final String rfs;
    public final String placeType;
    public final String campaignType;
    public final String creativeType;

    AdInfoType(int width, int height, String caps, String rfs, String placeType, String campaignType, String creativeType) {

        imageWidthDps = width;
        imageHeightDps = height;
        this.caps = caps;
        this.rfs = rfs;
        this.placeType = placeType;
        this.campaignType = campaignType;
        this.creativeType = creativeType;
    }

    /**
     * Expands "n", "b" and "i"; null or any other code gives "", so "x" becomes "". The REWARD
     * types use "i", so their full place type is "interstitial" even though their creativeType is
     * "reward".
     */
    public static String getPlaceTypeFullName(String type) {

        String ret = "";

        if (type == null) {
            return ret;
        }

        switch (type) {
            case "n":
                ret = "native";
                break;
            case "b":
                ret = "banner";
                break;
            case "i":
                ret = "interstitial";
                break;
            default:
                break;
        }
        return ret;
    }
}
