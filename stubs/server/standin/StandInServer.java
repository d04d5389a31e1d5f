/*
 * Stand-in for the servers the SDK talks to, serving on 127.0.0.1 only. So far it stands in for
 * the AWS Kinesis endpoint (PutRecord, JSON 1.1 protocol) that com.vm5.GuruLogger posts its
 * analytics records to; point the SDK at it with -Dadn.kinesis=http://127.0.0.1:<port>.
 *
 * Run: java stubs/server/standin/StandInServer.java <port> [adsFile] [filesDir] [releaseVersion]
 * Tests start it in-process with StandInServer.start(0).
 *
 * Plain JDK only (com.sun.net.httpserver): one HttpServer, one context per route, one line printed
 * per call.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    private static final String KINESIS_PUT_RECORD = "Kinesis_20131202.PutRecord";

    /** One record as the Kinesis endpoint got it. */
    public static final class KinesisRecord {
        public final String partitionKey;
        public final String data;
        public final String contentEncoding;
        public final String authorization;

        KinesisRecord(String partitionKey, String data, String contentEncoding, String authorization) {
            this.partitionKey = partitionKey;
            this.data = data;
            this.contentEncoding = contentEncoding;
            this.authorization = authorization;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, List<KinesisRecord>> kinesisStreams = new HashMap<>();
    private long kinesisSequence;
    private volatile boolean kinesisRefusing;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/standin/StandInServer.java <port> [adsFile] [filesDir] [releaseVersion]");
            System.exit(2);
        }
        StandInServer standIn = start(Integer.parseInt(args[0]));
        log("listening on http://127.0.0.1:" + standIn.port());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Kinesis calls name their operation in X-Amz-Target and post to the root path.
        server.createContext("/", this::kinesis);
        // Calls run side by side, so one that stalls holds up no other.
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The records put into a stream, in the order they came. */
    public synchronized List<KinesisRecord> kinesisRecords(String stream) {
        List<KinesisRecord> records = kinesisStreams.get(stream);
        return records == null ? new ArrayList<KinesisRecord>() : new ArrayList<>(records);
    }

    /** While set, the Kinesis endpoint answers every call with 500. */
    public void setKinesisRefusing(boolean refusing) {
        kinesisRefusing = refusing;
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private void kinesis(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String target = headers.getFirst("X-Amz-Target");
        if (!"POST".equals(exchange.getRequestMethod()) || !KINESIS_PUT_RECORD.equals(target)) {
            kinesisError(exchange, 400, "UnknownOperationException", exchange.getRequestMethod() + " " + target);
            return;
        }
        // Any signature will do; it only has to be there.
        if (headers.getFirst("Authorization") == null || headers.getFirst("X-Amz-Date") == null) {
            kinesisError(exchange, 400, "MissingAuthenticationTokenException", "no Authorization or X-Amz-Date");
            return;
        }
        if (kinesisRefusing) {
            kinesisError(exchange, 500, "InternalFailure", "refusing");
            return;
        }

        String encoding = headers.getFirst("Content-Encoding");
        Map<String, String> fields;
        byte[] data;
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            }
            fields = jsonStrings(new String(readAll(in), StandardCharsets.UTF_8));
            data = Base64.getDecoder().decode(fields.get("Data"));
        } catch (IOException | RuntimeException e) {
            kinesisError(exchange, 400, "SerializationException", String.valueOf(e));
            return;
        }
        String stream = fields.get("StreamName");
        String partitionKey = fields.get("PartitionKey");
        if (stream == null || partitionKey == null) {
            kinesisError(exchange, 400, "ValidationException", "StreamName and PartitionKey are required");
            return;
        }

        String text = new String(data, StandardCharsets.UTF_8);
        long sequence;
        synchronized (this) {
            sequence = ++kinesisSequence;
            kinesisStreams.computeIfAbsent(stream, s -> new ArrayList<>()).add(
                    new KinesisRecord(partitionKey, text, encoding, headers.getFirst("Authorization")));
        }
        log("kinesis PutRecord stream=" + stream + " key=" + partitionKey + " seq=" + sequence + " data=" + text);
        answer(exchange, 200, "application/x-amz-json-1.1",
                "{\"ShardId\":\"shardId-000000000000\",\"SequenceNumber\":\"" + sequence + "\"}");
    }

    private void kinesisError(HttpExchange exchange, int status, String type, String reason) throws IOException {
        log("kinesis " + status + " " + type + ": " + reason);
        answer(exchange, status, "application/x-amz-json-1.1", "{\"__type\":\"" + type + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The string members of a flat JSON object; other members are skipped. */
    static Map<String, String> jsonStrings(String json) {
        Map<String, String> fields = new HashMap<>();
        int[] at = {skipSpace(json, json.indexOf('{') + 1)};
        while (at[0] < json.length() && json.charAt(at[0]) == '"') {
            String name = jsonString(json, at);
            at[0] = skipSpace(json, json.indexOf(':', at[0]) + 1);
            if (json.charAt(at[0]) == '"') {
                fields.put(name, jsonString(json, at));
            } else {
                while (",}".indexOf(json.charAt(at[0])) < 0) {
                    at[0]++;
                }
            }
            at[0] = skipSpace(json, at[0]);
            if (json.charAt(at[0]) == ',') {
                at[0] = skipSpace(json, at[0] + 1);
            }
        }
        return fields;
    }

    /** Reads the string literal starting at at[0] and moves at[0] past it. */
    private static String jsonString(String json, int[] at) {
        StringBuilder out = new StringBuilder();
        int i = at[0] + 1;
        for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break; // \" \\ \/
                }
            }
            out.append(c);
        }
        at[0] = i + 1;
        return out.toString();
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
}
