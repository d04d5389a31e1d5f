package com.core.adnsdk;

/**
 * Type of AdView predefined by ADN.
 */

public enum AdViewType {
    /** Using banner content format without video. */
    BANNER,
    /** Using banner content format with video. */
    BANNER_VIDEO,
    /** Using card content format without video. */
    CARD,
    /** Using card content format with video. */
    CARD_VIDEO;

    /**
     * Maps an ordinal back to its constant, so reordering the constants changes the mapping.
     * Out-of-range values such as 4 or -1 throw IllegalArgumentException.
     */
    static AdViewType getType(int intValue) {
        for (AdViewType format : values()) {
            if (format.ordinal() == intValue) {
                return format;
            }
        }
        throw new IllegalArgumentException();
    }
}
