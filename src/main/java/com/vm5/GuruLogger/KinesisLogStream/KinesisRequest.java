/*
 * Holds the body bytes and headers of one Kinesis request. The signer adds headers to it and
 * hashes the body; the sender then reads the headers and the body again.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One request body and its headers. The body is kept as bytes, so each getContent gives a fresh
 * stream: the signer reads it once and the client reads it again.
 */
class KinesisRequest {
    private byte[] mContent;
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    /**
     * Reads the stream to its end but leaves it open, so closing it stays the caller's job.
     */
    public void setContent(InputStream content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = content.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Replaces any earlier body.
        mContent = out.toByteArray();
    }

    public InputStream getContent() {
        // Returns null when no body has been set.
        return mContent == null ? null : new ByteArrayInputStream(mContent);
    }

    public void addHeader(String name, String value) {
        // put replaces a header of exactly the same name; names differing only in case are kept as
        // separate entries.
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        // The live map is returned, so changes made through it change the request.
        return mHeaders;
    }
}
