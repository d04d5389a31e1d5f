/*
 * The two reward kinds: plain, and with video.
 */
package com.core.adnsdk;

public enum AdRewardType {
    REWARD,
    REWARD_VIDEO
}
