/*
 * STAND-IN for the Garlador server, which cannot be had here: a small working replacement on
 * OkHttp's MockWebServer, listening on 127.0.0.1, written from the SDK's calls. It checks each
 * request's Hawk header with the app key (its own code), answers a timestamp more than a minute
 * off with a Hawk 401 carrying its own ts, and refuses a bad MAC. It stores shares, media, events
 * and debug reports, answers share syncs and link lookups from them, gives each device a user id,
 * and tells a share's sender of its openings in the sender's next events answer.
 */
package co.garlador.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern OPENS = Pattern.compile("/shares/([^/]+)/opens");

    private final String appId;
    private final String key;
    private final MockWebServer server = new MockWebServer();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> shares = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<JSONObject> debugReports = new CopyOnWriteArrayList<>();
    private final List<RecordedRequest> accepted = new CopyOnWriteArrayList<>();
    /** User id by device id. */
    private final Map<String, String> userIds = new HashMap<>();
    /** The device that uploaded each share. */
    private final Map<String, String> senders = new HashMap<>();
    /** Openings not yet told, by sender device. */
    private final Map<String, JSONArray> opens = new HashMap<>();
    private int refused;
    private int stale;

    public StandInServer(String appId, String key) {
        this.appId = appId;
        this.key = key;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (StandInServer.this) {
                    try {
                        return handle(request);
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
                    }
                }
            }
        });
    }

    public void start() throws IOException {
        start(0);
    }

    /**
     * Listens on the port; 0 picks a free one. A port given to MockWebServer is reused, so a
     * stopped stand-in's port can take a new one at once.
     */
    public void start(int port) throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        if (port == 0) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The API base URL, on this machine. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The config string that points the SDK at this server. */
    public String config() {
        return appId + ":" + key + ":" + url() + "/events";
    }

    /** Tracked events, in arrival order. */
    public List<JSONObject> events() {
        return events;
    }

    /** Stored shares by share id. */
    public synchronized Map<String, JSONObject> shares() {
        return new HashMap<>(shares);
    }

    /** Stored media by "shareId.ext". */
    public synchronized Map<String, byte[]> media() {
        return new HashMap<>(media);
    }

    /** Debug reports. */
    public List<JSONObject> debugReports() {
        return debugReports;
    }

    /** Requests that passed the Hawk check, with their headers. */
    public List<RecordedRequest> accepted() {
        return accepted;
    }

    /** Requests refused for a bad or missing Hawk header. */
    public synchronized int refused() {
        return refused;
    }

    /** Requests answered with a Hawk 401 for a stale timestamp. */
    public synchronized int stale() {
        return stale;
    }

    /** The user id given to the device. */
    public synchronized String userId(String deviceId) {
        String id = userIds.get(deviceId);
        if (id == null) {
            id = "user-" + UUID.randomUUID();
            userIds.put(deviceId, id);
        }
        return id;
    }

    private MockResponse handle(RecordedRequest request) throws Exception {
        byte[] body = request.getBody().snapshot().toByteArray();
        String auth = request.getHeader("Authorization");
        Map<String, String> hawk = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(auth != null && auth.startsWith("Hawk ") ? auth : "");
        while (m.find()) {
            hawk.put(m.group(1), m.group(2));
        }
        if (!appId.equals(hawk.get("id")) || !validMac(request, hawk) || !validHash(request, hawk, body)) {
            refused++;
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk error=\"Bad mac\"");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(Long.parseLong(hawk.get("ts")) - now) > 60) {
            stale++;
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk ts=\"" + now
                + "\", tsm=\"" + hmac("hawk.1.ts\n" + now + "\n") + "\", error=\"Stale timestamp\"");
        }
        accepted.add(request);

        String device = request.getHeader("X-Garlador-Device-Id");
        String path = request.getRequestUrl().encodedPath();
        JSONObject json = path.startsWith("/media/") ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        Matcher open = OPENS.matcher(path);
        if (path.equals("/events")) {
            JSONArray tracked = json.getJSONArray("events");
            for (int i = 0; i < tracked.length(); i++) {
                events.add(tracked.getJSONObject(i).put("legacy", json.optBoolean("legacy")));
            }
            answer.put("userId", userId(device));
            JSONArray told = opens.remove(device);
            answer.put("opens", told != null ? told : new JSONArray());
        } else if (path.equals("/shares")) {
            String shareId = json.getString("shareId");
            shares.put(shareId, json.put("available", true));
            senders.put(shareId, device);
            answer = json;
        } else if (path.equals("/shares/sync")) {
            JSONArray ids = json.getJSONArray("shareIds");
            JSONArray found = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (shares.containsKey(ids.getString(i))) {
                    found.put(shares.get(ids.getString(i)));
                }
            }
            answer.put("shares", found);
        } else if (open.matches() && shares.containsKey(open.group(1))) {
            String shareId = open.group(1);
            String sender = senders.get(shareId);
            long createdAt = System.currentTimeMillis();
            JSONArray pending = opens.get(sender);
            if (pending == null) {
                opens.put(sender, pending = new JSONArray());
            }
            pending.put(new JSONObject().put("share", shares.get(shareId)).put("receiverUserId", userId(device))
                .put("createdAt", createdAt).put("firstSession", json.optBoolean("firstSession")));
            answer.put("share", shares.get(shareId)).put("senderUserId", userId(sender)).put("createdAt", createdAt);
        } else if (path.startsWith("/media/")) {
            media.put(path.substring("/media/".length()), body);
        } else if (path.equals("/debug")) {
            debugReports.add(json);
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    /** The MAC over the Hawk 1 normalized string, with the host and port the client addressed. */
    private boolean validMac(RecordedRequest request, Map<String, String> hawk) throws Exception {
        if (!hawk.containsKey("ts") || !hawk.containsKey("nonce") || !hawk.containsKey("mac")) {
            return false;
        }
        String host = request.getHeader("Host");
        int colon = host.lastIndexOf(':');
        String normalized = "hawk.1.header\n" + hawk.get("ts") + "\n" + hawk.get("nonce") + "\n" + request.getMethod()
            + "\n" + request.getPath() + "\n" + host.substring(0, colon) + "\n" + host.substring(colon + 1) + "\n"
            + orEmpty(hawk.get("hash")) + "\n" + orEmpty(hawk.get("ext")) + "\n";
        return MessageDigest.isEqual(hmac(normalized).getBytes(StandardCharsets.UTF_8),
            hawk.get("mac").getBytes(StandardCharsets.UTF_8));
    }

    /** A hash, when given, must match the body and its content type. */
    private boolean validHash(RecordedRequest request, Map<String, String> hawk, byte[] body) throws Exception {
        String hash = hawk.get("hash");
        if (hash == null) {
            return true;
        }
        String type = request.getHeader("Content-Type").split(";")[0].trim();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(("hawk.1.payload\n" + type + "\n").getBytes(StandardCharsets.UTF_8));
        digest.update(body);
        digest.update((byte) '\n');
        return Base64.getEncoder().encodeToString(digest.digest()).equals(hash);
    }

    private String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
