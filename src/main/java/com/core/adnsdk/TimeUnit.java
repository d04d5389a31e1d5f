/*
 * Four AdView display durations, unrelated to java.util.concurrent.TimeUnit.
 */
package com.core.adnsdk;

/**
 * How long an AdView shows an ad before it loads the next one.
 */
public enum TimeUnit {
    DEFAULT,
    SHORT,
    NORMAL,
    LONG
}
