/*
 * Lists the kinds of error the SDK reports, each with a readable sentence.
 */
package com.core.adnsdk;

public enum ErrorMessage {
    GENERIC,
    CONFIGURATION_ERROR,
    BAD_REQUEST,
    ADS_REQUEST_FAIL,
    RESOURCES_DOWNLOAD_FAIL,
    NOTREADY,
    NOADS,
    NOTVISIBLE;

    @Override
    public String toString() {
        // Returns a display message such as "No ad.". Use name() to get the constant's identifier.
        switch (this) {
            case GENERIC: return "Generic error.";
            case CONFIGURATION_ERROR: return "Configuration error.";
            case BAD_REQUEST: return "Bad request.";
            case ADS_REQUEST_FAIL: return "Ads request fail.";
            case RESOURCES_DOWNLOAD_FAIL: return "Resources download fail.";
            case NOTREADY: return "Ad is not ready.";
            case NOADS: return "No ad.";
            case NOTVISIBLE: return "Fail to render Ad.";

            default: return super.toString();
        }
    }
}
