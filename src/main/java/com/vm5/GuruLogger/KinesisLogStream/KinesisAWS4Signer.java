/*
 * Adds AWS Signature Version 4 headers to a KinesisRequest. sign first stamps the fixed headers
 * and the request time. It then builds the canonical request from all headers and the body's
 * SHA-256, hashes it into the string to sign, derives the signing key from the secret key, and
 * adds the Authorization header. The request's body must already be set, and the signer reads it
 * once through a fresh stream.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import com.vm5.utilities.Utils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a PutRecord request by AWS Signature Version 4 for the kinesis service in the
 * ap-northeast-1 region. Every header of the request is signed, over the body as sent.
 */
class KinesisAWS4Signer {
    private static final String TAG = "KinesisAWS4Signer";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "kinesis";
    private static final String REGION = "ap-northeast-1";
    private static final String HOST = SERVICE + "." + REGION + ".amazonaws.com";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void sign(KinesisRequest request, BasicAWSCredentials credentials) {
        // The time in UTC as an eight-digit date, "T", a six-digit time and "Z". Both the header
        // and the scope derive from this one value, so they always agree.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        // The first eight characters are the date that the credential scope and the key derivation
        // need.
        String date = amzDate.substring(0, 8);

        // These headers go in before the canonical headers are built, so all of them are signed.
        request.addHeader("Host", HOST);
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.addHeader("Content-Encoding", "gzip");
        request.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecord");
        request.addHeader("X-Amz-Date", amzDate);

        // Header names in lower case, sorted, each with its trimmed value.
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            // A TreeMap keeps the lower-cased names sorted, which gives the canonical order the
            // signature needs.
            sorted.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().trim());
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            canonicalHeaders.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
            // Signed header names are joined by semicolons, e.g.
            // "content-encoding;content-type;host;x-amz-date;x-amz-target".
            if (signedHeaders.length() > 0) {
                signedHeaders.append(';');
            }
            signedHeaders.append(entry.getKey());
        }

        try {
            // Method POST, path "/", and an empty query string. The extra newline after the
            // canonical headers leaves the blank line the format needs, and the body hash ends the
            // request. toHex gives the lower-case hex the scheme expects.
            String canonicalRequest = "POST\n/\n\n" + canonicalHeaders + "\n" + signedHeaders + "\n"
                    + Utils.toHex(sha256(request.getContent()));
            String scope = date + "/" + REGION + "/" + SERVICE + "/aws4_request";
            String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                    + Utils.toHex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF8)));

            // The signing key is HMAC-SHA256 applied in turn to the date, region, service and
            // "aws4_request". The first step is keyed by "AWS4" followed by the secret key.
            byte[] key = hmac(("AWS4" + credentials.getAWSSecretKey()).getBytes(UTF8), date);
            key = hmac(key, REGION);
            key = hmac(key, SERVICE);
            key = hmac(key, "aws4_request");
            String signature = Utils.toHex(hmac(key, stringToSign));

            // Authorization is added only after signing, so it is not among the signed headers.
            request.addHeader("Authorization", ALGORITHM + " Credential=" + credentials.getAWSAccessKeyId() + "/" + scope
                    + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or an unreadable body, becomes an unchecked
            // exception that carries the cause.
            throw new IllegalStateException(TAG + ": cannot sign request: " + e, e);
        }
    }

    private static byte[] sha256(InputStream content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A null body hashes as empty input.
        if (content != null) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = content.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        // A new Mac for each call, because every step of the key chain uses a different key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF8));
    }
}
