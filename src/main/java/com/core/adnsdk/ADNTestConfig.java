/*
 * Returns the test-mode app id, API key and secret, each restored from a stored pair of strings by
 * Utils.restoreKey on every call, with nothing cached between calls.
 */
package com.core.adnsdk;

class ADNTestConfig {
    private static final String[] TESTMODE_APP = {"Epg/+3uiipRy4J0mRK3g51OG", "cfdS1Q3Pv7oThPNVIMaEgj7p"};
    private static final String[] TESTMODE_APIKEY = {"/UjFWbchTTncwLY+nnTgvx7Bo0Vfq6Ir", "yH1hAxgITl5BbtRIaORpyS/nbcYccCcT"};
    private static final String[] TESTMODE_SECRET = {"tcrVHZIMIpRDOzkE6v1yGOPp7BmVrDdSLHYiYtnQka58Nbd98luLdUESDJW=",
            "gPz2bUY/IeUnNNC80elfQwGUyCLzwv91RNCHNNR76MtWT04Vqp2t5BYlPrk="};

    static String getAppId() {
        return Utils.restoreKey(TESTMODE_APP);
    }

    static String getApiKey() {
        return Utils.restoreKey(TESTMODE_APIKEY);
    }

    static String getSecret() {
        return Utils.restoreKey(TESTMODE_SECRET);
    }
}
