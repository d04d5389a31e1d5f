/*
 * Stand-in for the servers the SDK talks to, serving on 127.0.0.1 only:
 * - the AWS Kinesis endpoint (PutRecord, JSON 1.1 protocol) that com.vm5.GuruLogger posts its
 *   analytics records to (-Dadn.kinesis=http://127.0.0.1:<port>);
 * - the ad server GMobiAdServer talks to (-Dadn.server=http://127.0.0.1:<port>): the session call,
 *   fetchAds answering the asked placement's ads from the ads file, the track call (POST or GET),
 *   the ads' files under /files/{name} from the files folder, and third-party tracker URLs under
 *   /trackers/...;
 * - the release endpoint (-Dadn.release=http://127.0.0.1:<port>/releases/latest) answering
 *   {"tag_name": releaseVersion}.
 * The ads file is a JSON object {"<placement>": [ads in the shape GMobiAdInfoObject reads]}; the
 * ads are sent as written, with "{server}" standing for this server's http://127.0.0.1:<port>.
 *
 * Run: java stubs/server/standin/StandInServer.java <port> [adsFile] [filesDir] [releaseVersion]
 * Tests start it in-process with StandInServer.start(port, adsFile, filesDir, releaseVersion).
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

    private final Path adsFile;
    private final Path filesDir;
    private final String releaseVersion;
    private final List<String> sessions = new ArrayList<>();
    private final List<Map<String, String>> tracks = new ArrayList<>();
    private final List<String> trackerHits = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private volatile boolean sessionRefusing;
    private final List<String> sessionRequests = new ArrayList<>();
    private volatile boolean trackRefusing;
    private volatile boolean filesChunked;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/standin/StandInServer.java <port> [adsFile] [filesDir] [releaseVersion]");
            System.exit(2);
        }
        StandInServer standIn = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        log("listening on http://127.0.0.1:" + standIn.port());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        return start(port, null, null, null);
    }

    /** As start(port), also serving the ads file, the files folder and the release version (each may be null). */
    public static StandInServer start(int port, String adsFile, String filesDir, String releaseVersion)
            throws IOException {
        return new StandInServer(port, adsFile, filesDir, releaseVersion);
    }

    private StandInServer(int port, String adsFile, String filesDir, String releaseVersion) throws IOException {
        this.adsFile = adsFile == null ? null : Paths.get(adsFile);
        this.filesDir = filesDir == null ? null : Paths.get(filesDir);
        this.releaseVersion = releaseVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Kinesis calls name their operation in X-Amz-Target and post to the root path.
        server.createContext("/", this::kinesis);
        server.createContext("/gmobi/sessions", this::adServer);
        server.createContext("/files/", this::file);
        server.createContext("/trackers/", this::tracker);
        server.createContext("/releases/latest", this::release);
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

    /** The track calls in the order they came, each as its fields (event, placement, campaignId, ...). */
    public synchronized List<Map<String, String>> tracks() {
        return new ArrayList<>(tracks);
    }

    /** The tracker URLs requested (path and query), in the order they came. */
    public synchronized List<String> trackerHits() {
        return new ArrayList<>(trackerHits);
    }

    /** The ad-server, file and release calls in the order they came, each as the line printed for it. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** While set, the session call answers an error and fetchAds knows no session. */
    public void setSessionRefusing(boolean refusing) {
        sessionRefusing = refusing;
    }

    /** The session calls' request bodies, in the order they came. */
    public synchronized List<String> sessionRequests() {
        return new ArrayList<>(sessionRequests);
    }

    /** While set, the track call keeps nothing and answers {"acknowledged": false}. */
    public void setTrackRefusing(boolean refusing) {
        trackRefusing = refusing;
    }

    /** While set, files are sent chunked, with no Content-Length header. */
    public void setFilesChunked(boolean chunked) {
        filesChunked = chunked;
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private void adServer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "gmobi", "sessions"[, sid, "commands", command]
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (path.length == 3 && "POST".equals(method)) {
            if (sessionRefusing) {
                adError(exchange, "session", 403, "sessions refused");
                return;
            }
            String sid = UUID.randomUUID().toString();
            synchronized (this) {
                sessions.add(sid);
                sessionRequests.add(body);
            }
            call("session " + sid);
            answer(exchange, 200, "application/json", "{\"sessionId\":\"" + sid + "\",\"file_url\":\""
                    + base() + "/files/{id}\"}");
            return;
        }
        String command = path.length == 6 && "commands".equals(path[4]) ? path[5] : "";
        boolean known;
        synchronized (this) {
            known = !sessionRefusing && sessions.contains(path.length > 3 ? path[3] : "");
        }
        if ("fetchAds".equals(command) && "POST".equals(method)) {
            Map<String, String> fields = jsonMembers(body);
            if (!known) {
                adError(exchange, "fetchAds", 401, "unknown session " + path[3]);
                return;
            }
            String placement = fields.get("placement");
            int count = fields.get("adCount") == null ? 1 : Integer.parseInt(fields.get("adCount"));
            List<String> ads = new ArrayList<>();
            if (adsFile != null) {
                String all = new String(Files.readAllBytes(adsFile), StandardCharsets.UTF_8).replace("{server}", base());
                String placed = jsonMembers(all).get(placement);
                if (placed != null) {
                    ads = jsonElements(placed);
                }
            }
            ads = ads.subList(0, Math.min(count, ads.size()));
            call("fetchAds placement=" + placement + " adCount=" + count + " -> " + ads.size() + " ads");
            answer(exchange, 200, "application/json", "{\"ads\":[" + String.join(",", ads) + "]}");
        } else if ("track".equals(command) && trackRefusing) {
            call("track refused");
            answer(exchange, 200, "application/json", "{\"acknowledged\":false}");
        } else if ("track".equals(command)) {
            Map<String, String> fields = new HashMap<>();
            if ("GET".equals(method)) {
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            } else {
                fields = jsonMembers(body);
            }
            synchronized (this) {
                tracks.add(fields);
            }
            call("track " + method + " " + fields);
            answer(exchange, 200, "application/json", "{\"acknowledged\":true}");
        } else {
            adError(exchange, method + " " + exchange.getRequestURI().getPath(), 404, "no such call");
        }
    }

    private void adError(HttpExchange exchange, String call, int code, String message) throws IOException {
        call(call + " error " + code + ": " + message);
        answer(exchange, 200, "application/json",
                "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = filesDir == null || name.contains("/") ? null : filesDir.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            call("file " + name + " 404");
            answer(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        call("file " + name + " " + bytes.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        // A length of 0 makes the server send the body chunked.
        exchange.sendResponseHeaders(200, filesChunked ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void tracker(HttpExchange exchange) throws IOException {
        String hit = exchange.getRequestURI().toString();
        synchronized (this) {
            trackerHits.add(hit);
        }
        call("tracker " + hit);
        answer(exchange, 200, "text/plain", "ok");
    }

    private void release(HttpExchange exchange) throws IOException {
        if (releaseVersion == null) {
            call("release 404");
            answer(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
            return;
        }
        call("release " + releaseVersion);
        answer(exchange, 200, "application/json", "{\"tag_name\":\"" + releaseVersion + "\"}");
    }

    private void call(String line) {
        synchronized (this) {
            calls.add(line);
        }
        log(line);
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private void kinesis(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String target = headers.getFirst("X-Amz-Target");
        // Only PutRecord is served. Any other operation, PutRecords included, gets
        // UnknownOperationException here, where Kinesis would carry it out.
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
            fields = jsonMembers(new String(readAll(in), StandardCharsets.UTF_8));
            data = Base64.getDecoder().decode(fields.get("Data"));
        } catch (IOException | RuntimeException e) {
            kinesisError(exchange, 400, "SerializationException", String.valueOf(e));
            return;
        }
        String stream = fields.get("StreamName");
        String partitionKey = fields.get("PartitionKey");
        // Only presence is checked. Kinesis also limits PartitionKey to 256 characters and Data to
        // 1 MiB, and longer values pass here.
        if (stream == null || partitionKey == null) {
            kinesisError(exchange, 400, "ValidationException", "StreamName and PartitionKey are required");
            return;
        }

        String text = new String(data, StandardCharsets.UTF_8);
        long sequence;
        synchronized (this) {
            // Kinesis rejects a put to a stream that does not exist with
            // ResourceNotFoundException; here any StreamName gets a list on first use. Sequence
            // numbers come from a single counter starting at 1 and shared by all streams, where
            // Kinesis gives long numeric strings for each shard.
            sequence = ++kinesisSequence;
            kinesisStreams.computeIfAbsent(stream, s -> new ArrayList<>()).add(
                    new KinesisRecord(partitionKey, text, encoding, headers.getFirst("Authorization")));
        }
        log("kinesis PutRecord stream=" + stream + " key=" + partitionKey + " seq=" + sequence + " data=" + text);
        // Every record reports the same fixed shard id, whatever its partition key; Kinesis
        // chooses the shard by hashing the partition key.
        answer(exchange, 200, "application/x-amz-json-1.1",
                "{\"ShardId\":\"shardId-000000000000\",\"SequenceNumber\":\"" + sequence + "\"}");
    }

    private void kinesisError(HttpExchange exchange, int status, String type, String reason) throws IOException {
        log("kinesis " + status + " " + type + ": " + reason);
        // Kinesis error bodies also carry a message member; this one carries only __type.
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

    /** The members of a JSON object: strings decoded, other values as their JSON text. */
    static Map<String, String> jsonMembers(String json) {
        Map<String, String> fields = new HashMap<>();
        int[] at = {skipSpace(json, json.indexOf('{') + 1)};
        while (at[0] < json.length() && json.charAt(at[0]) == '"') {
            String name = jsonString(json, at);
            int start = skipSpace(json, json.indexOf(':', at[0]) + 1);
            int end = skipValue(json, start);
            at[0] = start;
            fields.put(name, json.charAt(start) == '"' ? jsonString(json, at) : json.substring(start, end));
            at[0] = skipSpace(json, end);
            if (json.charAt(at[0]) == ',') {
                at[0] = skipSpace(json, at[0] + 1);
            }
        }
        return fields;
    }

    /** The elements of a JSON array, each as its JSON text. */
    static List<String> jsonElements(String json) {
        List<String> elements = new ArrayList<>();
        int i = skipSpace(json, json.indexOf('[') + 1);
        while (i < json.length() && json.charAt(i) != ']') {
            int end = skipValue(json, i);
            elements.add(json.substring(i, end));
            i = skipSpace(json, end);
            if (json.charAt(i) == ',') {
                i = skipSpace(json, i + 1);
            }
        }
        return elements;
    }

    /** The index just past the JSON value starting at i. */
    private static int skipValue(String json, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                return i;
            }
        }
        return i;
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
