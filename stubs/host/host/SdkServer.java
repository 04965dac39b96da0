// Stands in for the SDK's visit server and chat server, which can't be had here: one small HTTPS
// server on localhost:18443 (the host:port the shipped lpmobile.properties name) that keeps visits
// and engagements in memory and answers only from that state and from what its agent side did.
// Tests and runs drive its agent side (the static methods below stand for the agent's console).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer {
    public static final int PORT = 18443;
    public static final String BASE = "https://localhost:" + PORT;
    private static final String CONTINUE = "/api/v1/app/continue/";
    private static final String CHAT = "/api/v2/chat/";

    private static HttpsServer server;
    private static ExecutorService pool;

    /** Guards the account, visit and engagement-map state below. */
    private static final Object LOCK = new Object();
    /** Event ids are unique across engagements (and resets): the app keeps one Last-Event-Id for all. */
    private static final AtomicLong EVENT_IDS = new AtomicLong();

    private static final Map<String, boolean[]> skills = new LinkedHashMap<>(); // {available, default}
    private static String buttonText, buttonTextColor, buttonTint, welcomeText, lang;
    private static int buttonVisibility, nextInterval;
    private static Map<String, String> strings;
    private static final Set<String> visits = new HashSet<>();
    private static final List<JSONObject> visitRequests = new ArrayList<>();
    private static final Map<String, List<String>> funnel = new HashMap<>();
    private static String lastVisitId;
    private static final Map<String, Engagement> engagements = new HashMap<>();
    private static String lastEngagementId;
    private static volatile boolean failStreams;
    /** Set by an intro while failStreams is: new connections (that intro's stream among them) fail their handshake. */
    private static volatile boolean refusing;

    static { defaults(); }

    private static final class Engagement {
        final String id, token;
        final JSONObject intro;
        final List<Long> eventIds = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        final List<String> lines = new ArrayList<>(), advisories = new ArrayList<>();
        final List<JSONObject> feedback = new ArrayList<>(), capabilities = new ArrayList<>(),
                history = new ArrayList<>();
        String lastEventIdSeen;
        boolean ended;
        int drops;

        Engagement(String id, String token, JSONObject intro) {
            this.id = id;
            this.token = token;
            this.intro = intro;
        }
    }

    private SdkServer() {
    }

    // ---- lifecycle ----

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] pass = System.getProperty("keystore.pass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = getSSLContext().getDefaultSSLParameters();
                    if (refusing) {
                        try {
                            Thread.sleep(3000); // the network gives up after a while, when the chat window is long up
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        p.setProtocols(new String[] {"TLSv1"}); // disabled in the JDK: no protocol in common
                    }
                    params.setSSLParameters(p);
                }
            });
            s.createContext("/", SdkServer::handle);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "SdkServer");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("SdkServer could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        endAll();
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** Clears all state (visits, engagements, account settings); the server keeps running. */
    public static void reset() {
        synchronized (LOCK) {
            endAll();
            engagements.clear();
            lastEngagementId = null;
            failStreams = false;
            refusing = false;
            visits.clear();
            visitRequests.clear();
            funnel.clear();
            lastVisitId = null;
            skills.clear();
            defaults();
        }
    }

    private static void defaults() {
        buttonText = "Chat";
        buttonTextColor = "ffffff";
        buttonTint = "000000";
        buttonVisibility = 1;
        welcomeText = null;
        nextInterval = 30;
        lang = null;
        strings = null;
    }

    private static void endAll() {
        List<Engagement> all;
        synchronized (LOCK) {
            all = new ArrayList<>(engagements.values());
        }
        for (Engagement e : all) {
            synchronized (e) {
                e.ended = true;
                e.notifyAll();
            }
        }
    }

    // ---- agent side: account ----

    public static void setAgentAvailable(String skill, boolean available, boolean isDefault) {
        synchronized (LOCK) { skills.put(skill, new boolean[] {available, isDefault}); }
    }

    public static void setButton(String text, String textColor, String tint, int visibility) {
        synchronized (LOCK) {
            buttonText = text;
            buttonTextColor = textColor;
            buttonTint = tint;
            buttonVisibility = visibility;
        }
    }

    public static void setWelcomeText(String text) {
        synchronized (LOCK) { welcomeText = text; }
    }

    public static void setNextInterval(int seconds) {
        synchronized (LOCK) { nextInterval = seconds; }
    }

    public static void setLocalizedStrings(String language, Map<String, String> values) {
        synchronized (LOCK) {
            lang = language;
            strings = values == null ? null : new TreeMap<>(values);
        }
    }

    /** Forgets every visit, as after a server-side expiry: their continue URLs answer 404. */
    public static void forgetVisits() {
        synchronized (LOCK) { visits.clear(); }
    }

    // ---- agent side: visit reads ----

    public static List<JSONObject> visitRequests() {
        synchronized (LOCK) { return new ArrayList<>(visitRequests); }
    }

    public static String lastVisitId() {
        synchronized (LOCK) { return lastVisitId; }
    }

    public static List<String> funnelEvents(String visitId) {
        synchronized (LOCK) {
            List<String> l = funnel.get(visitId);
            return l == null ? Collections.emptyList() : new ArrayList<>(l);
        }
    }

    // ---- agent side: chat reads ----

    public static String lastEngagementId() {
        synchronized (LOCK) { return lastEngagementId; }
    }

    /** Waits up to millis for an engagement to exist; returns the latest one's id, or null. */
    public static String awaitEngagement(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (LOCK) {
            for (long left = millis; lastEngagementId == null && left > 0; left = end - System.currentTimeMillis()) {
                LOCK.wait(left);
            }
            return lastEngagementId;
        }
    }

    public static JSONObject introRequest(String id) { return engagement(id).intro; }
    public static List<String> lines(String id) { Engagement e = engagement(id); synchronized (e) { return new ArrayList<>(e.lines); } }
    public static List<String> advisories(String id) { Engagement e = engagement(id); synchronized (e) { return new ArrayList<>(e.advisories); } }
    public static List<JSONObject> feedback(String id) { Engagement e = engagement(id); synchronized (e) { return new ArrayList<>(e.feedback); } }
    public static List<JSONObject> capabilities(String id) { Engagement e = engagement(id); synchronized (e) { return new ArrayList<>(e.capabilities); } }
    public static List<JSONObject> chatHistory(String id) { Engagement e = engagement(id); synchronized (e) { return new ArrayList<>(e.history); } }
    public static boolean isEnded(String id) { Engagement e = engagement(id); synchronized (e) { return e.ended; } }
    public static String lastEventIdSeen(String id) { Engagement e = engagement(id); synchronized (e) { return e.lastEventIdSeen; } }

    // ---- agent side: sends into an engagement's stream ----

    public static void accept(String id) { send(id, obj("type", "advisory", "action", "connected"), false); }
    public static void typing(String id) { send(id, obj("type", "advisory", "action", "typing_start"), false); }
    public static void notice(String id, String msg) { send(id, obj("type", "advisory", "action", "notification", "data", obj("message", msg)), false); }
    public static void line(String id, String text, String senderName, String lineId) {
        send(id, obj("type", "line", "source", "agent", "text", text, "sender_name", senderName, "line_id", lineId), false);
    }
    public static void engagementInfo(String id) { send(id, obj("type", "engagement_info", "engagement_id", id), false); }
    public static void offlineSurvey(String id) { send(id, obj("type", "survey", "offline", "true"), false); }
    /** Sends {"type":"outro"} and ends the engagement; its stream closes after writing it. */
    public static void outro(String id) { send(id, obj("type", "outro"), true); }
    /** While on, a chat's event stream (and any connection after its intro) fails to connect, as on a flaky network. */
    public static void failStreams(boolean on) {
        failStreams = on;
        refusing &= on;
    }
    /** Closes the engagement's open event streams without ending it, as a lost network breaks them. */
    public static void dropStreams(String id) { Engagement e = engagement(id); synchronized (e) { e.drops++; e.notifyAll(); } }

    private static void send(String id, JSONObject event, boolean end) {
        Engagement e = engagement(id);
        synchronized (e) {
            if (e.ended) return;
            e.eventIds.add(EVENT_IDS.incrementAndGet());
            e.events.add(event.toString());
            e.ended = end;
            e.notifyAll();
        }
    }

    private static Engagement engagement(String id) {
        synchronized (LOCK) {
            Engagement e = engagements.get(id);
            if (e == null) throw new IllegalArgumentException("no engagement " + id);
            return e;
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body;
            try {
                String s = new String(raw, StandardCharsets.UTF_8).trim();
                body = s.isEmpty() ? new JSONObject() : new JSONObject(s);
            } catch (JSONException bad) {
                reply(ex, 400, null);
                return;
            }
            boolean launch = path.equals("/api/v1/app/launch");
            if (launch || path.startsWith(CONTINUE)) {
                String id = launch ? UUID.randomUUID().toString() : path.substring(CONTINUE.length());
                JSONObject answer = null;
                synchronized (LOCK) {
                    visitRequests.add(body);
                    if (launch) visits.add(id);
                    if (visits.contains(id)) {
                        lastVisitId = id;
                        answer = visitAnswer(id, body);
                    }
                }
                reply(ex, answer == null ? 404 : 200, answer);
            } else if (path.equals("/api/v1/app/funnel")) {
                String id = body.optString("visit_id");
                boolean known;
                synchronized (LOCK) {
                    known = visits.contains(id);
                    if (known) funnel.computeIfAbsent(id, k -> new ArrayList<>()).add(body.optString("event"));
                }
                reply(ex, known ? 200 : 404, known ? new JSONObject() : null);
            } else if (path.equals(CHAT + "intro/") || path.equals(CHAT + "intro")) {
                intro(ex, body);
            } else if (path.startsWith(CHAT)) {
                chat(ex, path.substring(CHAT.length()), body);
            } else {
                reply(ex, 404, null);
            }
        } catch (RuntimeException | JSONException e) {
            reply(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private static JSONObject visitAnswer(String id, JSONObject req) throws JSONException {
        JSONObject o = obj("visit_id", id, "next_interval", nextInterval, "continue_url", BASE + CONTINUE + id,
                "button_text", buttonText, "button_text_color", buttonTextColor, "button_tint", buttonTint,
                "button_visibility", buttonVisibility);
        if (welcomeText != null) o.put("welcome_text", welcomeText);
        JSONObject sk = new JSONObject();
        for (Map.Entry<String, boolean[]> s : skills.entrySet()) {
            sk.put(s.getKey(), obj("enabled", s.getValue()[0], "default", s.getValue()[1]));
        }
        o.put("skills", sk);
        if (strings != null && !strings.isEmpty() && !hash(strings).equals(req.optString("localized_hash"))) {
            o.put("localized_strings", obj("langauge", lang, "strings", new JSONObject(strings)));
        }
        return o;
    }

    /** The SDK's hash: MD5 (lowercase hex) of the values joined in sorted-key order, default charset. */
    static String hash(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : new TreeMap<>(values).values()) sb.append(v);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes())) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void intro(HttpExchange ex, JSONObject body) throws IOException {
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (LOCK) {
            engagements.put(id, new Engagement(id, token, body));
            lastEngagementId = id;
            LOCK.notifyAll();
            refusing |= failStreams;
        }
        ex.getResponseHeaders().add("Set-Cookie", "lp_token=" + token);
        reply(ex, 200, obj("engagement_id", id, "sse_url", BASE + CHAT + "sse/", "post_url", BASE + CHAT, "type", "chat"));
    }

    private static void chat(HttpExchange ex, String rest, JSONObject body) throws IOException {
        int slash = rest.indexOf('/');
        String kind = slash < 0 ? rest : rest.substring(0, slash);
        Engagement e;
        synchronized (LOCK) { e = slash < 0 ? null : engagements.get(rest.substring(slash + 1)); }
        if (e == null) { reply(ex, 404, null); return; }
        if (!tokenMatches(ex, e.token)) { reply(ex, 403, null); return; }
        if (kind.equals("sse")) { stream(ex, e); return; }
        boolean known = true;
        synchronized (e) {
            switch (kind) {
                case "line": e.lines.add(body.optString("text")); break;
                case "advisory": e.advisories.add(body.optString("action")); break;
                case "capabilities": e.capabilities.add(body); break;
                case "feedback": e.feedback.add(body); break;
                case "chat_history": e.history.add(body); break;
                case "outro": e.ended = true; e.notifyAll(); break;
                default: known = false;
            }
        }
        reply(ex, known ? 200 : 404, known ? new JSONObject() : null);
    }

    private static boolean tokenMatches(HttpExchange ex, String token) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return false;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                if (c.trim().equals("lp_token=" + token)) return true;
            }
        }
        return false;
    }

    /** Writes a fresh reintroed event, then the engagement's events newer than Last-Event-Id, until it ends. */
    private static void stream(HttpExchange ex, Engagement e) throws IOException {
        String seen = ex.getRequestHeaders().getFirst("Last-Event-Id");
        long after;
        try {
            after = seen == null ? 0 : Long.parseLong(seen.trim());
        } catch (NumberFormatException nfe) {
            after = 0;
        }
        int drops;
        synchronized (e) { e.lastEventIdSeen = seen; drops = e.drops; }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            write(out, EVENT_IDS.incrementAndGet(), obj("type", "reintroed", "success", true).toString());
            for (int next = 0; ; next++) {
                long id;
                String data;
                synchronized (e) {
                    while (next >= e.events.size() && !e.ended && e.drops == drops) e.wait();
                    if (next >= e.events.size() || e.drops != drops) return;
                    id = e.eventIds.get(next);
                    data = e.events.get(next);
                }
                if (id > after) write(out, id, data);
            }
        } catch (InterruptedException | IOException gone) {
            // server stopping, or the app went away
        }
    }

    private static void write(OutputStream out, long id, String data) throws IOException {
        out.write(("id: " + id + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
