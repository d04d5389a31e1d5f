package com.yqritc.scalablevideoview;

/**
 * Stand-in for the ScalableType enum of the ScalableVideoView library (com.yqritc), which no
 * registry here serves. It holds only the scale types the SDK uses.
 */
public enum ScalableType {
    FIT_CENTER
}
