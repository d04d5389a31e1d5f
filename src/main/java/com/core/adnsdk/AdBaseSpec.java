/*
 * An empty spec type; DefaultCardAdRenderer.createAdView takes one and never reads it.
 */
package com.core.adnsdk;

public class AdBaseSpec {
    public AdBaseSpec() {
    }
}
