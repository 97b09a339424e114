/*
 * Stand-in for the LanviZa service, which cannot be had here.
 *
 * A plain JDK com.sun.net.httpserver server that answers <base>/services/?method=<name> by GET and
 * POST (query, url-encoded form and multipart fields, gzip bodies), as the SDK sends them. Method
 * names and parameter keys are read through the SDK's own string members (StringConstants,
 * ResourceStrings). It keeps in memory what it receives and answers from that state:
 *   - session start: a fresh session token, the session URL and endpointAddress (itself); code 101
 *     (build expired) only for an app token it was started with as expired ("--expired TOKEN"; in
 *     instrumented mode the token is the session data without its leading tester id), with the
 *     update URL and the app's name when it was given an update file ("--update FILE"); a start
 *     for an expired token whose options ignore auto update is refused with code 102 (no update);
 *   - resume: the endpoint for a session token it handed out;
 *   - verify tester: the tester id for a known e-mail hash (MD5 of the lower-cased address);
 *     create tester: a new tester id and secret;
 *   - everything else (events, screenshots, crashes, feedback, audio, user data, build info,
 *     device info, logs, pings...) is stored and answered with status ok.
 * GET <base>/stub/state lists what it holds as JSON; GET <base>/stub/files/update.apk serves the
 * update file. Binds 127.0.0.1 only; port 0 takes any free port; prints its base URL on start.
 */
package com.lanviza.stubs;

import com.lanviza.ResourceStrings;
import com.lanviza.StringConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class ReplacementServer {

    private static final String SESSION_TOKEN = "sessionToken";
    private static final String UPDATE_PATH = "/stub/files/update.apk";

    private final HttpServer server;
    private final Set<String> expiredTokens;
    private final byte[] updateFile;
    /** The session options; null sends a session reply without them. */
    private final String options;

    /** What arrived, by kind; each record is the request's fields. */
    private final Map<String, List<Map<String, Object>>> state = new LinkedHashMap<String, List<Map<String, Object>>>();
    /** Which kind each request method is kept under. */
    private final Map<String, String> kinds = new LinkedHashMap<String, String>();
    private int nextTesterId = 1000;

    public ReplacementServer(int port, Set<String> expiredTokens, byte[] updateFile, String options) throws IOException {
        this.expiredTokens = expiredTokens;
        this.updateFile = updateFile;
        this.options = options;
        for (String kind : Arrays.asList("sessions", "resumes", "events", "screenshots", "crashes", "checkpoints",
                "feedback", "audio", "userData", "testerRequests", "testers", "buildInfo", "deviceInfo", "logs", "screens", "touches",
                "pings", "other")) {
            state.put(kind, new ArrayList<Map<String, Object>>());
        }
        kinds.put(ResourceStrings.METHOD_START_SESSION, "sessions");
        kinds.put(ResourceStrings.METHOD_RESUME_SESSION, "resumes");
        kinds.put(ResourceStrings.METHOD_UPLOAD_EVENTS, "events");
        kinds.put(ResourceStrings.METHOD_UPLOAD_IMAGE, "screenshots");
        kinds.put(StringConstants.crashMethod, "crashes");
        kinds.put(StringConstants.exceptionPath, "crashes");
        kinds.put(ResourceStrings.METHOD_CHECKPOINT, "checkpoints");
        kinds.put(ResourceStrings.METHOD_FEEDBACK, "feedback");
        kinds.put(StringConstants.AUDIO_UPLOAD_ENDPOINT, "audio");
        kinds.put(ResourceStrings.METHOD_USER_DATA, "userData");
        kinds.put(StringConstants.VERIFY_TESTER_PATH, "testerRequests");
        kinds.put(StringConstants.CREATE_TESTER_PATH, "testerRequests");
        kinds.put(StringConstants.buildInfoPath, "buildInfo");
        kinds.put(ResourceStrings.METHOD_DEVICE_INFO, "deviceInfo");
        kinds.put(ResourceStrings.METHOD_LOGS, "logs");
        kinds.put(ResourceStrings.METHOD_SCREEN, "screens");
        kinds.put(ResourceStrings.METHOD_TOUCHES, "touches");
        kinds.put(ResourceStrings.METHOD_PING, "pings");
        kinds.put(ResourceStrings.METHOD_FIRE_AND_FORGET, "other");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services", this::handleService);
        server.createContext("/stub/state", exchange -> reply(exchange, 200, "application/json", snapshot().getBytes(StandardCharsets.UTF_8)));
        server.createContext(UPDATE_PATH, exchange -> {
            if (updateFile == null) {
                reply(exchange, 404, "text/plain", "no update".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/vnd.android.package-archive", updateFile);
            }
        });
        server.createContext("/sessions/", exchange -> {
            String token = exchange.getRequestURI().getPath().substring("/sessions/".length());
            Map<String, Object> session = findSession(token);
            reply(exchange, session == null ? 404 : 200, "application/json", toJson(session).getBytes(StandardCharsets.UTF_8));
        });
    }

    public ReplacementServer start() {
        server.start();
        System.out.println("LanviZa replacement server at " + baseUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests of one kind ("screenshots", "events", ...) received so far, raw bodies included. */
    public synchronized List<Map<String, Object>> received(String kind) {
        return new ArrayList<Map<String, Object>>(state.get(kind));
    }

    /** The address the SDK posts to, as its endpoints are written: ending in /services/. */
    public String servicesUrl() {
        return baseUrl() + "/services/";
    }

    private void handleService(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = readRequest(exchange);
            String method = (String) request.get("method");
            String kind = kinds.get(method);
            if (kind == null) {
                reply(exchange, 404, "application/json", "{\"status\":\"fail\",\"message\":\"unknown method\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String answer;
            synchronized (this) {
                state.get(kind).add(request);
                answer = toJson(answer(method, request));
            }
            reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to a stored request, from what the server holds. */
    private Map<String, Object> answer(String method, Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if (method.equals(ResourceStrings.METHOD_START_SESSION)) {
            return startSession(request);
        }
        if (method.equals(ResourceStrings.METHOD_RESUME_SESSION)) {
            String token = field(request, SESSION_TOKEN);
            if (findSession(token) == null) {
                reply.put("status", "fail");
                reply.put("message", "unknown session");
                return reply;
            }
            reply.put("status", "ok");
            reply.put(SESSION_TOKEN, token);
            reply.put("endpointAddress", servicesUrl());
            return reply;
        }
        if (method.equals(StringConstants.VERIFY_TESTER_PATH)) {
            Map<String, Object> tester = null;
            String hashes = field(request, "hashedEmails");
            for (String hash : hashes == null ? new String[0] : hashes.split(",")) {
                tester = tester != null ? tester : findTester(hash.trim());
            }
            if (tester == null) {
                reply.put("status", "fail");
                reply.put("message", "No tester is registered with these accounts.");
                return reply;
            }
            reply.put("status", "ok");
            reply.put("testerId", tester.get("testerId"));
            reply.put("secret", tester.get("secret"));
            return reply;
        }
        if (method.equals(StringConstants.CREATE_TESTER_PATH)) {
            String email = field(request, "email");
            Map<String, Object> tester = email == null ? null : findTester(md5Hex(email.toLowerCase()));
            if (tester == null) {
                tester = newTester(email);
            }
            reply.put("status", "ok");
            reply.put("testerId", tester.get("testerId"));
            reply.put("secret", tester.get("secret"));
            return reply;
        }
        if (method.equals(ResourceStrings.METHOD_PING)) {
            Map<String, Object> session = findSession(field(request, SESSION_TOKEN));
            if (session != null && field(request, "endTime") != null) {
                session.put("endTime", field(request, "endTime"));
            }
        }
        reply.put("status", "ok");
        return reply;
    }

    private Map<String, Object> startSession(Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        String appToken = field(request, StringConstants.appTokenKey);
        String sessionData = field(request, StringConstants.PARAM_SESSION_DATA);
        if (appToken == null && sessionData != null && sessionData.indexOf('-') >= 0) {
            appToken = sessionData.substring(sessionData.indexOf('-') + 1);
        }
        request.put("appToken", appToken);
        if (appToken != null && expiredTokens.contains(appToken)) {
            request.put("expired", Boolean.TRUE);
            reply.put("status", "fail");
            String startOptions = field(request, "options");
            if (startOptions != null && startOptions.replace(" ", "").contains("\"ignore-auto-update\":true")) {
                // The app takes no update: still refused, with a code that offers none.
                reply.put("code", 102);
                reply.put("message", "This build has expired");
                return reply;
            }
            reply.put("code", 101);
            Map<String, Object> dialog = new LinkedHashMap<String, Object>();
            dialog.put("title", "This build has expired");
            dialog.put("button", "Close");
            dialog.put("action", "close");
            reply.put("dialog", dialog);
            if (updateFile != null) {
                reply.put("upgradeUrl", baseUrl() + UPDATE_PATH);
                String displayName = field(request, "bundleDisplayName");
                reply.put("appName", displayName != null ? displayName : field(request, "bundleIdentifier"));
                reply.put("newVersion", "update");
            }
            return reply;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        request.put(SESSION_TOKEN, token);
        reply.put("status", "ok");
        reply.put(SESSION_TOKEN, token);
        reply.put("sessionUrl", baseUrl() + "/sessions/" + token);
        reply.put("endpointAddress", servicesUrl());
        if (options != null) {
            reply.put("options", options);
        }
        String testerId = field(request, "testerId");
        boolean knownTester = testerId != null && findTesterById(testerId) != null
                || sessionData != null && !sessionData.startsWith("0-");
        if (!knownTester) {
            Map<String, Object> tester = newTester(null);
            Map<String, Object> credentials = new LinkedHashMap<String, Object>();
            credentials.put("testerId", tester.get("testerId"));
            credentials.put("secret", tester.get("secret"));
            reply.put("credentials", credentials);
        }
        boolean haveBuildInfo = false;
        for (Map<String, Object> info : state.get("buildInfo")) {
            Map<String, Object> session = findSession(field(info, SESSION_TOKEN));
            haveBuildInfo |= session != null && appToken != null && appToken.equals(session.get("appToken"));
        }
        if (!haveBuildInfo) {
            reply.put("requestBuildInfo", Boolean.TRUE);
        }
        return reply;
    }

    private Map<String, Object> newTester(String email) {
        Map<String, Object> tester = new LinkedHashMap<String, Object>();
        tester.put("testerId", nextTesterId++);
        tester.put("secret", UUID.randomUUID().toString().replace("-", ""));
        if (email != null) {
            tester.put("emailHash", md5Hex(email.toLowerCase()));
        }
        state.get("testers").add(tester);
        return tester;
    }

    private Map<String, Object> findTester(String emailHash) {
        for (Map<String, Object> tester : state.get("testers")) {
            if (emailHash.equals(tester.get("emailHash"))) {
                return tester;
            }
        }
        return null;
    }

    private Map<String, Object> findTesterById(String id) {
        for (Map<String, Object> tester : state.get("testers")) {
            if (id.equals(String.valueOf(tester.get("testerId")))) {
                return tester;
            }
        }
        return null;
    }

    private synchronized Map<String, Object> findSession(String token) {
        for (Map<String, Object> session : state.get("sessions")) {
            if (token != null && token.equals(session.get(SESSION_TOKEN))) {
                return session;
            }
        }
        return null;
    }

    private static String field(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value instanceof String ? (String) value : null;
    }

    // ---- reading requests

    /** Query and body fields, files as {filename, contentType, size}, a raw body as text. */
    private static Map<String, Object> readRequest(HttpExchange exchange) throws IOException {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("httpMethod", exchange.getRequestMethod());
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request);
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            request.put("gzip", Boolean.TRUE);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), request);
        } else if (body.length > 0) {
            request.put("contentType", type);
            request.put("bodySize", body.length);
            if (type.startsWith("image/")) {
                request.put("body", body);
            } else {
                request.put("body", new String(body, StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    private static void parseUrlEncoded(String text, Map<String, Object> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> into) {
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < data.length && data[partStart] == '-' && data[partStart + 1] == '-') {
                break;
            }
            int next = indexOf(data, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename == null) {
                into.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Map<String, Object> file = new LinkedHashMap<String, Object>();
                file.put("filename", filename);
                int typeAt = headers.toLowerCase().indexOf("content-type:");
                if (typeAt >= 0) {
                    file.put("contentType", headers.substring(typeAt + "content-type:".length()).split("\r\n")[0].trim());
                }
                file.put("size", content.length);
                file.put("bytes", content);
                into.put(name, file);
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String marker = " " + param + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + param + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state as JSON

    private synchronized String snapshot() {
        return toJson(state);
    }

    /** Maps, lists, strings, numbers and booleans; byte arrays are listed by their size. */
    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            StringBuilder s = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    s.append('\\').append(c);
                } else if (c < 0x20) {
                    s.append(String.format("\\u%04x", (int) c));
                } else {
                    s.append(c);
                }
            }
            return s.append('"').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof byte[]) {
            return "{\"bytes\":" + ((byte[]) value).length + "}";
        }
        StringBuilder s = new StringBuilder();
        if (value instanceof Map) {
            s.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(toJson(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return s.append('}').toString();
        }
        s.append('[');
        for (Object item : (List<?>) value) {
            s.append(s.length() > 1 ? "," : "").append(toJson(item));
        }
        return s.append(']').toString();
    }

    /**
     * Arguments: --port N (default 0: any free port), --expired APP_TOKEN (repeatable),
     * --update FILE (served as the update), --options LIST (the session options, comma-separated).
     */
    public static void main(String[] args) throws IOException {
        int port = 0;
        Set<String> expired = new HashSet<String>();
        byte[] update = null;
        String options = defaultOptions();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--expired")) {
                expired.add(args[i + 1]);
            } else if (args[i].equals("--update")) {
                update = Files.readAllBytes(Paths.get(args[i + 1]));
            } else if (args[i].equals("--options")) {
                options = args[i + 1];
            }
        }
        new ReplacementServer(port, expired, update, options).start();
    }

    /** The options a session gets unless the server was started with others. */
    public static String defaultOptions() {
        return String.join(",", StringConstants.cpuKey, StringConstants.memoryKey, StringConstants.networkKey,
                StringConstants.batteryKey, StringConstants.logcatKey, StringConstants.shakeKey, StringConstants.videoKey);
    }
}
