// Stand-in for the outside servers the app calls (hosts ending in .example); no such server can be
// had here, so this one answers them on this machine.
package cz.dornetix.standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the outside servers the app calls (hosts ending in .example): the league data
 * exports, the image/config hosts, the subscription/push/topic/purchase backend, account
 * deletion, the OpenID sign-in server and the live-score Socket.IO socket. One MockWebServer on
 * 127.0.0.1 speaks HTTPS with the self-signed certificate in stubs/standin.p12; the test JVM
 * reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/standin.p12. Answers are computed from the sample files in the
 * data folder (default stubs/data) and from the server's own state; only a test's Java calls can
 * activate a subscription. Run on its own: main [dataFolder].
 */
public class StandInServer implements Closeable {

    private static final String ISSUER = "https://sso.example";
    private static final byte[] SECRET = "stand-in-sso-secret".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final File dataDir;
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in socket ping");
        t.setDaemon(true);
        return t;
    });
    private final List<Map<String, Object>> teams, leagues, phases, matches, articles, videos, shooters, users;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    // subscription/push/topic/purchase backend state
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    private final Map<String, String> linkedEmails = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
    private final List<String> receipts = new CopyOnWriteArrayList<>();
    private final Set<String> deletedAccounts = ConcurrentHashMap.newKeySet();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    // sign-in state: code / token -> {sub, client_id, nonce}
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();
    private volatile int tokenLifetime = 3600;

    // live-score sockets -> subscribed match id (0 = none yet)
    private final Map<WebSocket, Integer> sockets = new ConcurrentHashMap<>();

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        teams = list("teams.json");
        leagues = list("leagues.json");
        phases = list("phases.json");
        matches = list("matches.json");
        articles = list("articles.json");
        videos = list("videos.json");
        shooters = list("shooters.json");
        users = list("users.json");
        // The sample's dates move with the clock: the live match kicked off half an hour ago.
        long shift = System.currentTimeMillis() / 1000 - 1800 - num(find(matches, "status", "Live").get("date"));
        for (List<Map<String, Object>> list : Arrays.asList(phases, matches, articles, videos)) {
            for (Map<String, Object> item : list) {
                for (String key : new String[] {"date", "date_start", "date_end"}) {
                    if (item.get(key) != null) item.put(key, num(item.get(key)) + shift);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start(Integer.getInteger("standin.port", 443));
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.server.getPort());
        Thread.currentThread().join();
    }

    /**
     * Starts on 127.0.0.1:443 with the key from javax.net.ssl.trustStore (default stubs/standin.p12).
     * Under Robolectric start it after Robolectric's set-up (in @Before or the test, not @BeforeClass);
     * with conscryptMode=OFF (robolectric.properties) TLS runs on the JDK's own provider for both sides.
     */
    public void start() throws Exception {
        start(443);
    }

    public void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        // Every 25 seconds the server itself sends the ping packet "2" to each open socket; in
        // Engine.IO v3, which Socket speaks, pings come from the client and the server only
        // answers them with "3", as onMessage does.
        pinger.scheduleAtFixedRate(() -> sockets.keySet().forEach(ws -> ws.send("2")), 25, 25, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        pinger.shutdownNow();
        server.shutdown();
    }

    // ---- Java API for tests ----

    /** Replaces the answer for a path (any host, query ignored), e.g. the _ver2.json config; null restores it. */
    public void put(String path, String body) {
        failures.remove(path);
        if (body == null) overrides.remove(path);
        else overrides.put(path, body);
    }

    /** Makes a path answer with that HTTP status until put(path, null). */
    public void fail(String path, int status) {
        failures.put(path, status);
    }

    /** Marks a subscription active for an e-mail (or a device id); no HTTP call can do this. */
    public void activateSubscription(String emailOrDeviceId) {
        active.add(emailOrDeviceId);
    }

    public void deactivateSubscription(String emailOrDeviceId) {
        active.remove(emailOrDeviceId);
    }

    public Set<String> getPushTokens(String deviceId) {
        return new TreeSet<>(pushTokens.getOrDefault(deviceId, Collections.emptySet()));
    }

    public Set<String> getTopics(String deviceId) {
        return new TreeSet<>(topics.getOrDefault(deviceId, Collections.emptySet()));
    }

    /** Uploaded purchase receipts, decoded from base64 (the purchase data the app sent). */
    public List<String> getReceipts() {
        return new ArrayList<>(receipts);
    }

    public String getLinkedEmail(String deviceId) {
        return linkedEmails.get(deviceId);
    }

    /** E-mails (or sids when no e-mail) of accounts deleted through /userdelete/. */
    public Set<String> getDeletedAccounts() {
        return new TreeSet<>(deletedAccounts);
    }

    /**
     * Does what the browser and the sign-in page would: takes the authorization URL the app opened
     * and a sample user's e-mail, and returns the redirect (cnclogin://...?code=...&state=...) to
     * deliver to the app.
     */
    public String authorize(String authorizationUrl, String email) {
        return issueCode(query(HttpUrl.get(authorizationUrl)), email);
    }

    /** Seconds the access tokens issued from now on are valid for (3600 unless set). */
    public void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** The requests received for a path (any host, query ignored), oldest first. */
    public List<RecordedRequest> getRequests(String path) {
        List<RecordedRequest> result = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.getRequestUrl().encodedPath().equals(path)) result.add(r);
        return result;
    }

    /**
     * Sends 42["new data",json] to every socket subscribed to the match and applies its
     * match {score1, score2, xml_status} to the served match list; returns the number of sockets.
     */
    public int pushMatch(int matchId, String json) {
        Object update = ((Map<?, ?>) Json.parse(json)).get("match");
        Map<String, Object> match = find(matches, "id", matchId);
        if (update instanceof Map && match != null) {
            Map<?, ?> u = (Map<?, ?>) update;
            if (u.containsKey("score1")) match.put("home_score", u.get("score1"));
            if (u.containsKey("score2")) match.put("away_score", u.get("score2"));
            if (u.containsKey("xml_status")) match.put("status", u.get("xml_status"));
        }
        int sent = 0;
        for (Map.Entry<WebSocket, Integer> e : sockets.entrySet()) {
            if (e.getValue() == matchId && e.getKey().send("42[\"new data\"," + json + "]")) sent++;
        }
        return sent;
    }

    /** Number of open sockets subscribed to the match. */
    public int getSubscriberCount(int matchId) {
        return (int) sockets.values().stream().filter(id -> id == matchId).count();
    }

    // ---- routing ----

    private MockResponse handle(RecordedRequest r) {
        String host = String.valueOf(r.getHeader("Host")).replaceFirst(":\\d+$", "");
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        requests.add(r);
        try {
            Integer failure = failures.get(path);
            if (failure != null) return status(failure, "{}");
            String override = overrides.get(path);
            if (override != null) return json(override);
            switch (host) {
                case "data.portal.example":
                    return data(path, url, r);
                case "www.newsportal.example":
                    return backend(path.split("/"), r);
                case "www.news-portal.example":
                    if (path.startsWith("/userdelete")) return deleteAccount(r);
                    break;
                case "sso.example":
                    return sso(path, url, r);
                case "ws1.sockets.example":
                    // Every request under /socket.io/ is answered with a WebSocket upgrade,
                    // whatever its transport query says, whereas a Socket.IO server answers
                    // transport=polling requests with HTTP long-polling; so a client reaches this
                    // socket only when it connects with the websocket transport alone.
                    if (path.startsWith("/socket.io/")) return new MockResponse().withWebSocketUpgrade(new Socket());
                    break;
                default:
                    if (host.startsWith("img.")) return file(path);
            }
            return status(404, "{\"error\":\"not found\"}");
        } catch (Exception e) {
            return status(500, Json.write(map("error", String.valueOf(e))));
        }
    }

    // ---- data.portal.example: the league exports ----

    private MockResponse data(String path, HttpUrl url, RecordedRequest r) throws IOException {
        if (path.equals("/embed/0/getVideoUrl")) return json(videoUrls(url.queryParameter("ids"), r));
        if (!path.startsWith("/export/league/")) return status(404, "{}");
        List<Integer> team = ints(url.queryParameter("team"));
        int offset = num(url.queryParameter("offset"), 0);
        int limit = num(url.queryParameter("limit"), Integer.MAX_VALUE);
        int league = num(url.queryParameter("league"), 0);
        Map<String, Object> o = new LinkedHashMap<>();
        switch (path.substring("/export/league/".length())) {
            case "homepage":
                o.put("videos", page(videos(forTeams(videos, team)), 0, 6));
                o.put("round", currentRound());
                o.put("articles", page(forTeams(articles, team), 0, 6));
                List<Object> extension = new ArrayList<>();
                for (Map<String, Object> l : leagues) {
                    Map<String, Object> e = new LinkedHashMap<>(l);
                    e.remove("tournament");
                    e.put("table", table());
                    extension.add(e);
                }
                o.put("extension", extension);
                return json(o);
            case "detail":
                Map<String, Object> l = find(leagues, "id", league);
                if (l == null) return status(404, "{}");
                o.put("videos", page(videos(forLeague(videos, league)), 0, 10));
                o.put("rounds", rounds(true));
                o.put("table", table());
                o.put("tournament", l.get("tournament"));
                return json(o);
            case "table":
                List<Object> tables = new ArrayList<>();
                for (Map<String, Object> t : leagues) {
                    tables.add(map("league", t.get("name"), "colored", true, "table", table()));
                }
                return json(tables);
            case "teammatches":
                return json(map("matches", matchGroups(team)));
            case "team":
                Map<String, Object> t = team.isEmpty() ? null : find(teams, "id", team.get(0));
                if (t == null) return status(404, "{}");
                o.put("team", t);
                o.put("videos", page(videos(forTeams(videos, team)), 0, 10));
                o.put("articles", page(forTeams(articles, team), 0, 10));
                o.put("matches", matchGroups(team));
                return json(o);
            case "shooters":
                return json(page(shooters, offset, limit));
            case "articles":
                return json(map("articles", page(forTeams(articles, team), offset, limit)));
            case "video":
                return json(map("videos", page(videos(forTeams(league > 0 ? forLeague(videos, league) : videos, team)), offset, limit)));
            case "phases":
                return json(rounds("1".equals(url.queryParameter("matches"))));
            case "teams":
                return json(teams);
            case "matches":
                return json(matches);
            case "matchvidarts":
                int id = num(url.queryParameter("match"), 0);
                return json(map("articles", filter(articles, "match", id), "videos", videos(filter(videos, "match", id))));
            case "match":
                return matchDetail(num(url.queryParameter("match"), 0));
        }
        return status(404, "{}");
    }

    /** The round with the first unfinished match (else the last round), with its matches. */
    private Map<String, Object> currentRound() {
        List<Map<String, Object>> rounds = rounds(true);
        for (Map<String, Object> round : rounds) {
            for (Object m : (List<?>) round.get("matches")) {
                if (!"Fin".equals(((Map<?, ?>) m).get("status"))) return round;
            }
        }
        return rounds.isEmpty() ? null : rounds.get(rounds.size() - 1);
    }

    private List<Map<String, Object>> rounds(boolean withMatches) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> phase : phases) {
            Map<String, Object> round = new LinkedHashMap<>(phase);
            if (withMatches) round.put("matches", filter(matches, "phase_id", num(phase.get("id"))));
            result.add(round);
        }
        return result;
    }

    /** League table computed from the finished matches: 3 points a win, 1 a draw. */
    private List<Object> table() {
        Map<Integer, int[]> rows = new LinkedHashMap<>(); // matches, wins, draws, losses, goals, received, points
        for (Map<String, Object> t : teams) rows.put(num(t.get("id")), new int[7]);
        for (Map<String, Object> m : matches) {
            if (!"Fin".equals(m.get("status"))) continue;
            int hs = num(m.get("home_score")), as = num(m.get("away_score"));
            addResult(rows.get(num(m.get("home_id"))), hs, as);
            addResult(rows.get(num(m.get("away_id"))), as, hs);
        }
        List<Map.Entry<Integer, int[]>> sorted = new ArrayList<>(rows.entrySet());
        sorted.sort(Comparator.comparingInt((Map.Entry<Integer, int[]> e) -> -e.getValue()[6])
                .thenComparingInt(e -> e.getValue()[5] - e.getValue()[4])
                .thenComparingInt(e -> -e.getValue()[4]));
        List<Object> table = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : sorted) {
            int[] v = e.getValue();
            table.add(map("teamId", e.getKey(), "position", table.size() + 1, "points", v[6], "matches", v[0],
                    "winnings", v[1], "draws", v[2], "losses", v[3], "goals", v[4], "receivedGoals", v[5]));
        }
        return table;
    }

    private static void addResult(int[] row, int scored, int received) {
        if (row == null) return;
        row[0]++;
        row[scored > received ? 1 : scored == received ? 2 : 3]++;
        row[4] += scored;
        row[5] += received;
        row[6] += scored > received ? 3 : scored == received ? 1 : 0;
    }

    private List<Object> matchGroups(List<Integer> team) {
        List<Object> own = new ArrayList<>();
        for (Map<String, Object> m : matches) {
            if (team.contains(num(m.get("home_id"))) || team.contains(num(m.get("away_id")))) own.add(m);
        }
        Object name = leagues.isEmpty() ? "" : leagues.get(0).get("name");
        return Collections.singletonList(map("league_name", name, "matches", own));
    }

    /** match/<id>.json from the data folder (or an empty detail) with the served score and status. */
    private MockResponse matchDetail(int id) throws IOException {
        Map<String, Object> match = find(matches, "id", id);
        File file = new File(dataDir, "match/" + id + ".json");
        if (match == null && !file.exists()) return status(404, "{}");
        @SuppressWarnings("unchecked")
        Map<String, Object> detail = file.exists() ? (Map<String, Object>) Json.parse(read(file)) : new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) detail.computeIfAbsent("match", k -> new LinkedHashMap<>());
        if (match != null) {
            m.put("xml_status", match.get("status"));
            m.put("score1", match.get("home_score"));
            m.put("score2", match.get("away_score"));
        }
        return json(detail);
    }

    /** Export form of videos: a premium video carries no stream URLs (those come from getVideoUrl). */
    private static List<Object> videos(List<Map<String, Object>> list) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> v : list) {
            Map<String, Object> copy = new LinkedHashMap<>(v);
            if (Boolean.TRUE.equals(v.get("premium"))) {
                copy.remove("urls");
                copy.remove("url");
            }
            result.add(copy);
        }
        return result;
    }

    /** {"<id>": {urls, paid}}; a premium video's URLs only for a device whose subscription is active. */
    private Map<String, Object> videoUrls(String ids, RecordedRequest r) {
        boolean paidUp = isActive(deviceOf(r));
        Map<String, Object> result = new LinkedHashMap<>();
        for (int id : ints(ids)) {
            Map<String, Object> v = find(videos, "id", id);
            if (v == null) continue;
            boolean premium = Boolean.TRUE.equals(v.get("premium"));
            Object urls = !premium || paidUp ? v.get("urls") : new LinkedHashMap<>();
            result.put(String.valueOf(id), map("urls", urls, "paid", premium));
        }
        return result;
    }

    // ---- img.* hosts: config files and images ----

    private MockResponse file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File f = new File(dataDir, name);
        if (name.endsWith(".json") && f.isFile()) return json(read(f));
        // Any name ending in .png, .jpg, .jpeg, .gif or .webp, whether or not such a file exists
        // in the data folder, gets the same PNG bytes labelled image/png, whereas an image host
        // serves the named file.
        if (name.matches("(?i).+\\.(png|jpe?g|gif|webp)")) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG));
        }
        return status(404, "{}");
    }

    // ---- www.newsportal.example/app_export/<op>/<deviceId>/<storeId>[/<action>] ----

    private MockResponse backend(String[] seg, RecordedRequest r) {
        if (seg.length < 5 || !seg[1].equals("app_export")) return status(404, "{}");
        String device = seg[3], action = seg.length > 5 ? seg[5] : "";
        Map<String, String> form = form(r);
        String value;
        switch (seg[2]) {
            case "mobile_app_state":
                return json(map("active", isActive(device)));
            case "mobile_app_login":
                if ((value = form.get("email")) == null) break;
                linkedEmails.put(device, value);
                return ok();
            case "mobile_app_logout":
                linkedEmails.remove(device);
                return ok();
            case "mobile_app_push":
                if ((value = form.get("token")) == null) break;
                Set<String> tokens = pushTokens.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
                if (action.equals("register")) tokens.add(value);
                else if (action.equals("unregister")) tokens.remove(value);
                else break;
                return ok();
            case "mobile_app_topics":
                Set<String> own = topics.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
                if (action.isEmpty()) return json(map("topics", new ArrayList<>(new TreeSet<>(own))));
                if ((value = form.get("topic")) == null) break;
                if (action.equals("subscribe")) own.add(value);
                else if (action.equals("unsubscribe")) own.remove(value);
                else break;
                return ok();
            case "mobile_app_purchased":
                // Stored only: the stand-in cannot verify a Google Play receipt, so nothing is activated.
                if ((value = form.get("receipt_arr")) == null || !action.equals("store")) break;
                try {
                    receipts.add(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    receipts.add(value);
                }
                return ok();
            default:
                return status(404, "{}");
        }
        return status(400, "{\"status\":1}");
    }

    private boolean isActive(String device) {
        String email = device == null ? null : linkedEmails.get(device);
        return device != null && (active.contains(device) || email != null && active.contains(email));
    }

    /** www.news-portal.example/userdelete/: records the account named in CNC-Auth-Token. */
    private MockResponse deleteAccount(RecordedRequest r) {
        Map<?, ?> claims = jwtClaims(r.getHeader("CNC-Auth-Token"));
        Object account = claims.get("eml") != null ? claims.get("eml") : claims.get("sid");
        if (account == null) return status(401, "{\"status\":\"error\"}");
        return json(map("status", deletedAccounts.add(String.valueOf(account)) ? "ok" : "exists"));
    }

    // ---- sso.example: OpenID Connect ----

    private MockResponse sso(String path, HttpUrl url, RecordedRequest r) {
        switch (path) {
            case "/.well-known/openid-configuration":
                return json(map("issuer", ISSUER,
                        "authorization_endpoint", ISSUER + "/connect/authorize",
                        "token_endpoint", ISSUER + "/connect/token",
                        "userinfo_endpoint", ISSUER + "/connect/userinfo",
                        "end_session_endpoint", ISSUER + "/connect/endsession",
                        "jwks_uri", ISSUER + "/.well-known/jwks",
                        "response_types_supported", Collections.singletonList("code"),
                        "subject_types_supported", Collections.singletonList("public"),
                        "id_token_signing_alg_values_supported", Collections.singletonList("HS256"),
                        "scopes_supported", List.of("openid", "profile", "email", "cnc.myaccount", "offline_access"),
                        "grant_types_supported", List.of("authorization_code", "refresh_token"),
                        "token_endpoint_auth_methods_supported", List.of("none", "client_secret_post")));
            // The key set is empty because every ID token here is HS256-signed with the server's
            // own SECRET, which no key set publishes; OpenID Connect instead keys an HS256 ID
            // token with the client's secret, so a client cannot check these signatures itself.
            case "/.well-known/jwks":
                return json("{\"keys\":[]}");
            case "/connect/authorize":
                // The sign-in page a browser would show; a correct e-mail and password redirect with a code.
                Map<String, String> p = "POST".equals(r.getMethod()) ? form(r) : query(url);
                Map<String, Object> user = find(users, "email", p.get("email"));
                if (user != null && String.valueOf(user.get("password")).equals(p.get("password"))) {
                    return new MockResponse().setResponseCode(302).setHeader("Location", issueCode(p, p.get("email")));
                }
                StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"/connect/authorize\">");
                p.forEach((k, v) -> {
                    if (!k.equals("email") && !k.equals("password")) {
                        page.append("<input type=\"hidden\" name=\"").append(html(k)).append("\" value=\"").append(html(v)).append("\">");
                    }
                });
                page.append("E-mail <input name=\"email\"> Heslo <input name=\"password\" type=\"password\"> <button>OK</button></form></body></html>");
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page.toString());
            case "/connect/token":
                return token(form(r));
            case "/connect/userinfo":
                String auth = String.valueOf(r.getHeader("Authorization"));
                Map<String, String> session = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
                Map<String, Object> u = session == null ? null : find(users, "sub", session.get("sub"));
                if (u == null) return status(401, "{\"error\":\"invalid_token\"}");
                return json(map("sub", u.get("sub"), "email", u.get("email"), "given_name", u.get("given_name"),
                        "family_name", u.get("family_name"), "picture", u.get("picture"),
                        "name", u.get("given_name") + " " + u.get("family_name")));
            case "/connect/endsession":
                return new MockResponse().setResponseCode(302).setHeader("Location", endSession(query(url)));
        }
        return status(404, "{}");
    }

    /**
     * The grant keeps only sub, client_id and nonce: a PKCE code_challenge sent with the request
     * is dropped, so token() never compares a code_verifier, which RFC 7636 requires of a server
     * that got a challenge.
     */
    private String issueCode(Map<String, String> p, String email) {
        Map<String, Object> user = find(users, "email", email);
        if (user == null) throw new IllegalArgumentException("No sample user " + email);
        String code = UUID.randomUUID().toString();
        Map<String, String> grant = new HashMap<>();
        grant.put("sub", String.valueOf(user.get("sub")));
        grant.put("client_id", p.get("client_id"));
        if (p.get("nonce") != null) grant.put("nonce", p.get("nonce"));
        codes.put(code, grant);
        String redirect = p.get("redirect_uri");
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (p.get("state") != null ? "&state=" + enc(p.get("state")) : "");
    }

    private MockResponse token(Map<String, String> form) {
        String grantType = String.valueOf(form.get("grant_type"));
        // Neither the form's client_id nor its redirect_uri is compared with the grant, as RFC
        // 6749 requires for a code exchange; the code is still removed from codes, so it works
        // once, while a refresh token stays and is handed back unchanged on every refresh.
        Map<String, String> grant = grantType.equals("authorization_code") ? codes.remove(String.valueOf(form.get("code")))
                : grantType.equals("refresh_token") ? refreshTokens.get(String.valueOf(form.get("refresh_token"))) : null;
        if (grant == null) return status(400, "{\"error\":\"invalid_grant\"}");
        String access = UUID.randomUUID().toString();
        String refresh = grantType.equals("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString();
        accessTokens.put(access, grant);
        refreshTokens.put(refresh, grant);
        Map<String, Object> user = find(users, "sub", grant.get("sub"));
        long now = System.currentTimeMillis() / 1000;
        // Only the expires_in that the response reports follows setTokenLifetime: the ID token's
        // exp stays an hour ahead, and /connect/userinfo keeps accepting the access token until
        // end-session drops it, where an OAuth server rejects it once expires_in seconds have
        // passed.
        Map<String, Object> claims = map("iss", ISSUER, "sub", grant.get("sub"),
                "aud", form.getOrDefault("client_id", grant.get("client_id")), "iat", now, "exp", now + 3600,
                "email", user == null ? null : user.get("email"));
        if (grantType.equals("authorization_code") && grant.get("nonce") != null) claims.put("nonce", grant.get("nonce"));
        return json(map("access_token", access, "token_type", "Bearer", "expires_in", tokenLifetime, "refresh_token", refresh,
                "id_token", jwt(claims), "scope", "openid profile email cnc.myaccount offline_access"));
    }

    /**
     * Any post_logout_redirect_uri is followed, whereas OpenID Connect RP-initiated logout
     * redirects only to one registered for the client; every access and refresh token issued for
     * the hint's subject is dropped, whichever client it went to, while unused codes stay.
     */
    private String endSession(Map<String, String> p) {
        Object sub = jwtClaims(p.get("id_token_hint")).get("sub");
        accessTokens.values().removeIf(g -> g.get("sub").equals(sub));
        refreshTokens.values().removeIf(g -> g.get("sub").equals(sub));
        String redirect = p.get("post_logout_redirect_uri");
        return redirect + (p.get("state") != null ? (redirect.contains("?") ? "&" : "?") + "state=" + enc(p.get("state")) : "");
    }

    private static String jwt(Map<String, Object> claims) {
        try {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String data = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return data + "." + b64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload of a JWT, read without checking its signature; empty when there is none. */
    private static Map<?, ?> jwtClaims(String token) {
        try {
            return (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private static String deviceOf(RecordedRequest r) {
        String device = r.getHeader("CNC-Device-ID");
        return device != null ? device : (String) jwtClaims(r.getHeader("CNC-Auth-Token")).get("did");
    }

    // ---- ws1.sockets.example: Socket.IO v2 (Engine.IO v3) over a WebSocket ----

    private class Socket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            sockets.put(ws, 0);
            ws.send("0{\"sid\":\"" + UUID.randomUUID() + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
            ws.send("40");
            ws.send("42[\"select room\",\"\"]");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (text.equals("2")) {
                ws.send("3");
            } else if (text.startsWith("42[")) {
                // Only events on the default namespace without an acknowledgement id reach this
                // parse; a packet such as 421[...] that asks for an acknowledgement, or one
                // addressed to another namespace, is dropped without an answer, whereas a
                // Socket.IO server would deliver it and send the acknowledgement.
                List<?> message = (List<?>) Json.parse(text.substring(2));
                if (String.valueOf(message.get(0)).matches("set match_(basic|short_events) id")) {
                    sockets.put(ws, Integer.parseInt(String.valueOf(message.get(1))));
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            sockets.remove(ws);
        }
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) throws IOException {
        return (List<Map<String, Object>>) Json.parse(read(new File(dataDir, name)));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            Object v = item.get(key);
            if (v != null && String.valueOf(v).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> list, String key, int value) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list) if (num(item.get(key)) == value) result.add(item);
        return result;
    }

    private static List<Map<String, Object>> forLeague(List<Map<String, Object>> list, int league) {
        return filter(list, "league", league);
    }

    /** Items whose "teams" list has one of the ids; all items when no id is given. */
    private static List<Map<String, Object>> forTeams(List<Map<String, Object>> list, List<Integer> team) {
        if (team.isEmpty()) return list;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list) {
            for (Object id : (List<?>) item.getOrDefault("teams", Collections.emptyList())) {
                if (team.contains(num(id))) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return new ArrayList<>(list.subList(from, (int) Math.min((long) from + Math.max(limit, 0), list.size())));
    }

    private static int num(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : num(String.valueOf(value), 0);
    }

    private static int num(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static List<Integer> ints(String text) {
        List<Integer> result = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) if (!part.trim().isEmpty()) result.add(num(part, 0));
        }
        return result;
    }

    private static Map<String, String> query(HttpUrl url) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) result.put(name, url.queryParameter(name));
        return result;
    }

    /** Form fields of a urlencoded or multipart body. */
    private static Map<String, String> form(RecordedRequest r) {
        Map<String, String> form = new LinkedHashMap<>();
        String type = String.valueOf(r.getHeader("Content-Type"));
        String body = r.getBody().clone().readUtf8();
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int name = part.indexOf("name=\""), start = part.indexOf("\r\n\r\n"), end = part.lastIndexOf("\r\n");
                if (name >= 0 && start >= 0 && end >= start + 4) {
                    form.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(start + 4, end));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body instanceof String ? (String) body : Json.write(body));
    }

    private static MockResponse status(int code, String body) {
        return json(body).setResponseCode(code);
    }

    private static MockResponse ok() {
        return json("{\"status\":0}");
    }
}
