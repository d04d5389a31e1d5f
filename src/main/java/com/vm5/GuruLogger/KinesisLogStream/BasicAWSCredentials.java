/*
 * Holds the access key id and the secret key that KinesisAWS4Signer signs with.
 */
package com.vm5.GuruLogger.KinesisLogStream;

/**
 * The AWS access key and secret key that requests are signed with.
 */
class BasicAWSCredentials {
    /**
     * Both keys are fixed at construction; the class has no setters.
     */
    private final String mAccessKey;
    private final String mSecretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        mAccessKey = accessKey;
        mSecretKey = secretKey;
    }

    public String getAWSAccessKeyId() {
        return mAccessKey;
    }

    public String getAWSSecretKey() {
        return mSecretKey;
    }
}
