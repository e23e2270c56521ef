// Stand-in for the game's matchmaking server: in-memory, on 127.0.0.1, answering the client's protocol over HTTP.
package stubs.matchmaker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fenvivex.square.Scoring;

public final class Matchmaker {
    static final Gson GSON = new Gson();
    static final long ONLINE_MS = 30_000, POLL_MS = 20_000, LOBBY_MS = 600_000, DAY = 86_400_000L;
    static final int DAILY_TRIES = 3, DAILY_SIZE = 5, REPAIR_DAYS = 3, REPAIR_POINTS = 25;
    private static final String[] WORDS = {"AMBER", "ANVIL", "BIRCH", "BRICK", "CEDAR", "CLOUD", "COPPER", "CORAL",
            "DUSK", "EMBER", "FERN", "FLINT", "FROST", "GLADE", "HONEY", "IVORY", "JADE", "LAVA", "MAPLE", "MOSS",
            "OAK", "PEARL", "PINE", "QUARTZ", "RIVER", "SLATE", "STONE", "TIDE", "TORCH", "WHEAT"};

    /** A private lobby, found by its two-word code. */
    static final class Lobby {
        final String code, pool;
        final Account host;
        Account guest;
        final boolean hostShuffler;
        boolean guestShuffler;
        int size = 5, minTier = 1, maxTier = 10;
        String mode = "lockout";
        boolean shuffler;
        final boolean[] ready = new boolean[2];
        final JsonArray chat = new JsonArray();
        long expiresAt;

        Lobby(String code, String pool, Account host, boolean hostShuffler, long now) {
            this.code = code;
            this.pool = pool;
            this.host = host;
            this.hostShuffler = hostShuffler;
            this.expiresAt = now + LOBBY_MS;
        }

        boolean canShuffler() {
            return hostShuffler && guest != null && guestShuffler;
        }
    }

    record Ticket(Account account, int size, long before, long ifLost, int boardRating, boolean blackout) {
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean stopped;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> serverIds = new HashSet<>();
    private final Map<String, Lobby> lobbies = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Account> dailyRuns = new HashMap<>();
    final Set<Game> games = new HashSet<>();
    /** From both ready to the start (tests shorten it). */
    public volatile long countdownMillis = Game.COUNTDOWN_MS;

    private Matchmaker(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
        timer.scheduleAtFixedRate(() -> {
            synchronized (this) {
                try {
                    tick(System.currentTimeMillis());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static Matchmaker start(int port) throws IOException {
        return new Matchmaker(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        timer.shutdownNow();
        http.stop(0);
        workers.shutdownNow();
    }

    /** Lets days pass for the daily: each account's last daily and today's tries move that far back. */
    public synchronized void passDays(int days) {
        for (Account a : accounts.values()) {
            a.lastDay -= days;
            a.dailyDay -= days;
        }
    }

    public static void main(String[] args) throws IOException {
        Matchmaker m = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Matchmaker stand-in listening on http://127.0.0.1:" + m.port() + " (stdin: \"days N\" lets N days pass)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (line.startsWith("days ")) m.passDays(Integer.parseInt(line.substring(5).trim()));
    }

    // ---------------------------------------------------------------- plumbing

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            switch (kv[i + 1]) {
                case JsonElement e -> o.add(k, e);
                case Number n -> o.addProperty(k, n);
                case Boolean b -> o.addProperty(k, b);
                case null -> { }
                case Object v -> o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        JsonObject out;
        try {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                out = route(path, q, body, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            }
        } catch (Fail f) {
            code = f.code;
            out = obj("error", f.getMessage());
        } catch (InterruptedException e) {
            code = 503;
            out = obj("error", "Server stopping");
        } catch (RuntimeException e) {
            code = 400;
            out = obj("error", "Bad request: " + e);
        }
        if (!path.startsWith("/events")) out.addProperty("now", System.currentTimeMillis());
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Queues an event for the account, numbered by its next seq, and wakes its long-poll. */
    void send(Account a, String type, JsonObject e) {
        JsonObject copy = e.deepCopy();
        copy.addProperty("type", type);
        copy.addProperty("seq", ++a.seq);
        a.events.add(copy);
        while (a.events.size() > 200) a.events.poll();
        notifyAll();
    }

    private boolean online(Account a, long now) {
        return now - a.lastSeen < ONLINE_MS;
    }

    private void touch(Account a, long now) {
        boolean was = online(a, now);
        a.lastSeen = now;
        if (!was && !a.appearOffline)
            for (Account f : a.friends) if (online(f, now)) send(f, "friend_online", obj("name", a.name));
    }

    private static boolean live(Account a) {
        return a.game != null && !a.game.ended();
    }

    private static int size(JsonObject b) {
        int size = b.get("size").getAsInt();
        if (size < 1 || size > 10) throw new Fail(400, "Board size must be 1 to 10");
        return size;
    }

    // ---------------------------------------------------------------- routes

    private JsonObject route(String path, Map<String, String> q, JsonObject b, String token) throws InterruptedException {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/auth/challenge" -> {
                String id = hex(20);
                serverIds.add(id);
                return obj("serverId", id);
            }
            case "/auth/login" -> {
                // The session check is not rebuilt: a serverId this server handed out is enough.
                String name = b.get("name").getAsString().trim();
                if (!serverIds.remove(b.get("serverId").getAsString()) || !name.matches("\\w{1,16}"))
                    throw new Fail(401, "account check failed");
                Account a = accounts.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Account(name));
                // A new session starts from /me; older events are not replayed to it.
                a.events.clear();
                String t = hex(24);
                tokens.put(t, a);
                touch(a, now);
                return obj("token", t, "name", a.name);
            }
            default -> {
            }
        }
        Account a = token == null ? null : tokens.get(token);
        if (a == null) throw new Fail(401, "Not signed in");
        touch(a, now);
        if (path.startsWith("/match/")) return match(a, path, b, now);
        if (path.startsWith("/lobby/") || path.equals("/challenge")) return lobby(a, path, b, now);
        if (path.startsWith("/friends") || path.equals("/block") || path.equals("/unblock")) return friends(a, path, b, now);
        if (path.startsWith("/daily")) return daily(a, path, b, now);
        return switch (path) {
            case "/events" -> events(a, Long.parseLong(q.getOrDefault("after", "0")));
            case "/me" -> me(a, now);
            case "/status" -> status(now);
            case "/leaderboard" -> leaderboard(Integer.parseInt(q.get("size")), "solo".equals(q.get("mode")));
            case "/stats" -> stats(a, now);
            case "/queue" -> queue(a, b, now);
            case "/queue/cancel" -> {
                a.qSize = 0;
                suggest();
                yield new JsonObject();
            }
            case "/solo/start", "/solo/finish" -> solo(a, path, b);
            case "/backup/restore" -> obj("restored", restore(a, b));
            default -> throw new Fail(404, "Not found: " + path);
        };
    }

    private JsonObject events(Account a, long after) throws InterruptedException {
        long until = System.currentTimeMillis() + POLL_MS;
        for (long left; !stopped && (a.events.isEmpty() || a.events.getLast().get("seq").getAsLong() <= after)
                && (left = until - System.currentTimeMillis()) > 0; ) wait(left);
        a.lastSeen = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonObject e : a.events) if (e.get("seq").getAsLong() > after) out.add(e);
        return obj("events", out);
    }

    private JsonObject me(Account a, long now) {
        JsonObject o = obj("uuid", a.uuid, "name", a.name, "lastSeq", a.seq, "backup", backup(a),
                "ratings", Account.recs(a.ratings), "solo", Account.recs(a.solo),
                "friendRequests", a.requestsIn.size(), "streak", streak(a));
        if (live(a)) o.add("match", a.game.json(a.game.index(a)));
        if (a.lobby != null) o.add("lobby", lobbyJson(a.lobby, a));
        if (a.qSize > 0) o.add("queue", obj("size", a.qSize, "mode", a.qMode, "since", a.qSince));
        return o;
    }

    private JsonObject status(long now) {
        JsonObject lockout = new JsonObject(), separate = new JsonObject();
        for (int s = 1; s <= 10; s++) {
            int l = 0, sep = 0;
            for (Account a : accounts.values()) if (a.qSize == s) { if (a.qMode.equals("separate")) sep++; else l++; }
            lockout.addProperty(String.valueOf(s), l);
            separate.addProperty(String.valueOf(s), sep);
        }
        return obj("online", accounts.values().stream().filter(a -> online(a, now)).count(),
                "queued", lockout, "queuedSeparate", separate);
    }

    private JsonObject leaderboard(int size, boolean solo) {
        JsonArray top = new JsonArray();
        accounts.values().stream().filter(a -> (solo ? a.solo : a.ratings).containsKey(size))
                .sorted(Comparator.comparingLong(a -> -(solo ? a.solo : a.ratings).get(size).rating)).limit(10)
                .forEach(a -> top.add(obj("name", a.name, "rating", (solo ? a.solo : a.ratings).get(size).rating,
                        "streak", streak(a))));
        return obj("top", top);
    }

    private JsonObject stats(Account a, long now) {
        JsonObject games = new JsonObject();
        a.games.forEach((k, r) -> games.add(k, r.stats()));
        a.solo.forEach((s, r) -> games.add("solo:" + s, r.stats()));
        return obj("games", games, "streak", dailyStreak(a, now / DAY), "bestStreak", a.bestStreak,
                "bestDaily", a.bestDaily);
    }

    // ---------------------------------------------------------------- queue and matches

    private JsonObject queue(Account a, JsonObject b, long now) {
        if (live(a)) throw new Fail(409, "You're already in a match");
        leaveGame(a);
        leaveLobby(a, now);
        a.qSize = size(b);
        a.qMode = "separate".equals(b.has("mode") ? b.get("mode").getAsString() : "") ? "separate" : "lockout";
        a.qPool = b.get("pool").getAsString();
        a.qSince = now;
        accounts.values().stream().filter(o -> o != a && o.qSize == a.qSize && o.qMode.equals(a.qMode)
                        && o.qPool.equals(a.qPool)).min(Comparator.comparingLong(o -> o.qSince))
                .ifPresent(o -> newGame(o, a, a.qSize, a.qMode, a.qPool, false, 1, 10, now));
        suggest();
        return new JsonObject();
    }

    /** Tells each player alone on their size where others of the same mode and pool are waiting. */
    private void suggest() {
        for (Account a : accounts.values()) {
            if (a.qSize == 0) continue;
            Map<Integer, Integer> waiting = new TreeMap<>();
            for (Account o : accounts.values())
                if (o != a && o.qSize > 0 && o.qMode.equals(a.qMode) && o.qPool.equals(a.qPool)) waiting.merge(o.qSize, 1, Integer::sum);
            if (waiting.isEmpty() || waiting.containsKey(a.qSize)) continue;
            JsonArray sizes = new JsonArray();
            waiting.forEach((s, n) -> sizes.add(obj("size", s, "waiting", n)));
            send(a, "suggest", obj("sizes", sizes));
        }
    }

    private void newGame(Account x, Account y, int size, String mode, String pool, boolean priv, int min, int max, long now) {
        Game g = new Game(this, hex(6), random.nextLong(), x, y, size, mode, pool, priv, min, max, now);
        games.add(g);
        // A rematch leaves the old match quietly; any other finished match is left as usual.
        for (Account a : g.p) if (a.game != null && a.game.ended() && List.of(a.game.p).containsAll(List.of(g.p))) a.game = null;
        for (int i = 0; i < 2; i++) {
            Account a = g.p[i];
            leaveGame(a);
            a.game = g;
            a.qSize = 0;
            send(a, "match", g.json(i));
        }
    }

    /** Detaches a player from a finished match; the other hears that no rematch is coming. */
    private void leaveGame(Account a) {
        Game g = a.game;
        if (g == null || !g.ended()) return;
        int i = g.index(a);
        g.left[i] = true;
        a.game = null;
        if (g.p[1 - i].game == g) send(g.p[1 - i], "rematch_declined", new JsonObject());
    }

    private JsonObject match(Account a, String path, JsonObject b, long now) {
        Game g = a.game;
        if (g == null) {
            if (path.equals("/match/heartbeat")) return obj("inMatch", false);
            if (path.equals("/match/leave")) return new JsonObject();
            throw new Fail(409, "You're not in a match");
        }
        int i = g.index(a);
        switch (path) {
            case "/match/ready" -> g.ready(i, now);
            case "/match/claim" -> {
                return obj("ok", g.claim(i, b.get("square").getAsInt(), now));
            }
            case "/match/heartbeat" -> {
                if (!g.ended()) g.presence(i, b.get("inWorld").getAsBoolean(), now);
                return obj("inMatch", true);
            }
            case "/match/forfeit" -> g.end(1 - i, "forfeit", now);
            case "/match/draw" -> g.draw(i, now);
            case "/match/draw/decline" -> g.decline(i);
            case "/match/chat" -> g.both("chat", obj("from", a.name, "text", b.get("text").getAsString()));
            case "/match/leave" -> leaveGame(a);
            case "/match/rematch" -> {
                if (!g.ended() || g.left[1 - i]) return new JsonObject();
                g.rematch[i] = true;
                if (g.rematch[1 - i]) newGame(g.p[0], g.p[1], g.size, g.mode, g.pool, g.priv, g.minTier, g.maxTier, now);
                else send(g.p[1 - i], "rematch_vote", new JsonObject());
            }
            default -> throw new Fail(404, "Not found: " + path);
        }
        return new JsonObject();
    }

    private void tick(long now) {
        for (Game g : List.copyOf(games)) g.tick(now);
        for (Lobby l : List.copyOf(lobbies.values()))
            if (l.guest == null && now > l.expiresAt) {
                lobbies.remove(l.code);
                l.host.lobby = null;
                send(l.host, "lobby_closed", obj("reason", "expired"));
            }
        boolean left = false;
        for (Account a : accounts.values())
            if (a.qSize > 0 && !online(a, now)) {
                a.qSize = 0;
                left = true;
            }
        if (left) suggest();
    }

    // ---------------------------------------------------------------- lobbies

    private JsonObject card(Account a, int size) {
        return obj("uuid", a.uuid, "name", a.name, "rating", a.rating(size), "streak", streak(a));
    }

    private JsonObject lobbyJson(Lobby l, Account to) {
        JsonObject o = obj("code", l.code, "you", to == l.host ? 0 : 1, "ready", GSON.toJsonTree(l.ready),
                "host", card(l.host, l.size), "chat", l.chat.deepCopy(), "size", l.size, "mode", l.mode,
                "shuffler", l.shuffler, "canShuffler", l.canShuffler(), "minTier", l.minTier, "maxTier", l.maxTier);
        if (l.guest == null) o.addProperty("expiresAt", l.expiresAt);
        else {
            int[] h = l.host.h2h.getOrDefault(l.guest, new int[3]);
            o.add("guest", card(l.guest, l.size));
            o.add("h2h", obj("host", h[0], "guest", h[1], "draws", h[2]));
        }
        return o;
    }

    private void lobbyChanged(Lobby l) {
        for (Account a : new Account[]{l.host, l.guest})
            if (a != null) send(a, "lobby", obj("lobby", lobbyJson(l, a)));
    }

    private void unready(Lobby l) {
        l.ready[0] = l.ready[1] = false;
    }

    private Lobby open(Account a, JsonObject b, long now) {
        leaveLobby(a, now);
        String code;
        do code = WORDS[random.nextInt(WORDS.length)] + "-" + WORDS[random.nextInt(WORDS.length)];
        while (lobbies.containsKey(code));
        Lobby l = new Lobby(code, b.get("pool").getAsString(), a, b.has("shuffler") && b.get("shuffler").getAsBoolean(), now);
        lobbies.put(code, l);
        a.lobby = l;
        return l;
    }

    private void leaveLobby(Account a, long now) {
        Lobby l = a.lobby;
        if (l == null) return;
        a.lobby = null;
        if (l.host == a) {
            lobbies.remove(l.code);
            if (l.guest != null) {
                l.guest.lobby = null;
                send(l.guest, "lobby_closed", obj("reason", "closed"));
            }
        } else {
            l.guest = null;
            l.shuffler = false;
            unready(l);
            l.expiresAt = now + LOBBY_MS;
            lobbyChanged(l);
        }
    }

    private JsonObject lobby(Account a, String path, JsonObject b, long now) {
        switch (path) {
            case "/lobby/create" -> {
                return lobbyJson(open(a, b, now), a);
            }
            case "/lobby/join" -> {
                Lobby l = lobbies.get(b.get("code").getAsString().trim().toUpperCase(Locale.ROOT).replace(' ', '-'));
                if (l == null) throw new Fail(404, "No lobby with that code");
                if (l.host == a) throw new Fail(409, "That's your own lobby");
                if (l.guest != null && l.guest != a) throw new Fail(409, "That lobby is full");
                if (l.host.blocked.contains(a) || a.blocked.contains(l.host)) throw new Fail(403, "You can't join that lobby");
                if (!l.pool.equals(b.get("pool").getAsString())) throw new Fail(409, "Your bingo version doesn't match the host's");
                if (a.lobby != l) leaveLobby(a, now);
                l.guest = a;
                l.guestShuffler = b.has("shuffler") && b.get("shuffler").getAsBoolean();
                l.shuffler &= l.canShuffler();
                a.lobby = l;
                unready(l);
                // The guest gets the lobby as the reply; an event too could land after a later close.
                send(l.host, "lobby", obj("lobby", lobbyJson(l, l.host)));
                return lobbyJson(l, a);
            }
            case "/challenge" -> {
                Account t = target(b);
                if (t == a) throw new Fail(400, "You can't challenge yourself");
                if (t.blocked.contains(a) || a.blocked.contains(t)) throw new Fail(403, "You can't challenge " + t.name);
                if (t.appearOffline || !online(t, now)) throw new Fail(409, t.name + " is offline");
                Lobby l = open(a, b, now);
                send(t, "challenge", obj("from", a.name, "size", l.size, "mode", l.mode, "code", l.code));
                return lobbyJson(l, a);
            }
            case "/lobby/leave" -> {
                leaveLobby(a, now);
                return new JsonObject();
            }
            default -> {
            }
        }
        Lobby l = a.lobby;
        if (l == null) throw new Fail(409, "You're not in a lobby");
        boolean host = l.host == a;
        switch (path) {
            case "/lobby/settings" -> {
                if (!host) throw new Fail(403, "Only the host picks the settings");
                if (b.has("size")) l.size = size(b);
                if (b.has("mode")) l.mode = "separate".equals(b.get("mode").getAsString()) ? "separate" : "lockout";
                if (b.has("shuffler")) l.shuffler = b.get("shuffler").getAsBoolean() && l.canShuffler();
                if (b.has("minTier") || b.has("maxTier")) {
                    int lo = b.has("minTier") ? b.get("minTier").getAsInt() : l.minTier;
                    int hi = b.has("maxTier") ? b.get("maxTier").getAsInt() : l.maxTier;
                    if (lo < 1 || hi > 10 || lo > hi) throw new Fail(400, "Tiers must run from 1 to 10, easiest first");
                    l.minTier = lo;
                    l.maxTier = hi;
                }
                unready(l);
            }
            case "/lobby/ready" -> {
                boolean ready = b.get("ready").getAsBoolean();
                if (ready && l.guest == null) throw new Fail(409, "Nobody has joined yet");
                if (ready && live(a)) throw new Fail(409, "Finish your match first");
                l.ready[host ? 0 : 1] = ready;
                if (l.ready[0] && l.ready[1] && !live(l.host) && !live(l.guest)) {
                    lobbies.remove(l.code);
                    l.host.lobby = l.guest.lobby = null;
                    newGame(l.host, l.guest, l.size, l.mode, l.pool + (l.shuffler ? "+global-shuffler" : ""), true,
                            l.minTier, l.maxTier, now);
                    return new JsonObject();
                }
            }
            case "/lobby/chat" -> {
                l.chat.add(obj("from", a.name, "text", b.get("text").getAsString()));
                while (l.chat.size() > 50) l.chat.remove(0);
            }
            case "/lobby/kick" -> {
                if (!host || l.guest == null) throw new Fail(409, "Nobody to kick");
                Account g = l.guest;
                g.lobby = null;
                l.guest = null;
                l.shuffler = false;
                unready(l);
                l.expiresAt = now + LOBBY_MS;
                send(g, "lobby_closed", obj("reason", "kicked"));
            }
            default -> throw new Fail(404, "Not found: " + path);
        }
        lobbyChanged(l);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- friends

    private Account target(JsonObject b) {
        if (b.has("uuid")) {
            String uuid = b.get("uuid").getAsString();
            return accounts.values().stream().filter(a -> a.uuid.equals(uuid)).findFirst()
                    .orElseThrow(() -> new Fail(404, "Unknown player"));
        }
        String name = b.get("name").getAsString().trim();
        Account t = accounts.get(name.toLowerCase(Locale.ROOT));
        if (t == null) throw new Fail(404, "Nobody called " + name + " has played bingo");
        return t;
    }

    private static void unfriend(Account a, Account t) {
        a.friends.remove(t);
        t.friends.remove(a);
        a.requestsIn.remove(t);
        a.requestsOut.remove(t);
        t.requestsIn.remove(a);
        t.requestsOut.remove(a);
    }

    private String seen(Account a, long now) {
        return a.appearOffline || !online(a, now) ? "offline" : live(a) ? "match" : "online";
    }

    private JsonObject row(Account me, Account o, long now) {
        JsonObject ratings = new JsonObject();
        for (int s = 1; s <= 10; s++) ratings.addProperty(String.valueOf(s), o.rating(s));
        JsonObject r = obj("uuid", o.uuid, "name", o.name, "status", seen(o, now), "streak", streak(o), "ratings", ratings);
        int[] h = me.h2h.get(o);
        if (h != null) {
            r.addProperty("wins", h[0]);
            r.addProperty("losses", h[1]);
            r.addProperty("draws", h[2]);
            r.addProperty("lastPlayed", me.lastPlayed.get(o));
        }
        return r;
    }

    private JsonArray rows(Account me, Iterable<Account> list, long now) {
        JsonArray out = new JsonArray();
        for (Account o : list) {
            JsonObject r = row(me, o, now);
            if (list == me.recent) r.addProperty("friend", me.friends.contains(o));
            out.add(r);
        }
        return out;
    }

    private JsonObject friends(Account a, String path, JsonObject b, long now) {
        if (path.equals("/friends")) {
            return obj("appearOffline", a.appearOffline, "requestsIn", rows(a, a.requestsIn, now),
                    "requestsOut", rows(a, a.requestsOut, now), "friends", rows(a, a.friends, now),
                    "recent", rows(a, a.recent, now), "blocked", rows(a, a.blocked, now));
        }
        if (path.equals("/friends/offline")) {
            a.appearOffline = b.get("on").getAsBoolean();
            for (Account f : a.friends) send(f, "friends_changed", new JsonObject());
            return new JsonObject();
        }
        Account t = target(b);
        if (t == a) throw new Fail(400, "That's you");
        switch (path) {
            case "/friends/request" -> {
                if (a.blocked.contains(t) || t.blocked.contains(a)) throw new Fail(403, "You can't add " + t.name);
                if (a.friends.contains(t)) throw new Fail(409, "You're already friends with " + t.name);
                if (a.requestsIn.contains(t)) befriend(a, t);
                else {
                    a.requestsOut.add(t);
                    t.requestsIn.add(a);
                }
            }
            case "/friends/accept" -> {
                if (!a.requestsIn.contains(t)) throw new Fail(404, "No request from " + t.name);
                befriend(a, t);
            }
            // Unfriend, decline a request to you, or cancel yours.
            case "/friends/remove" -> unfriend(a, t);
            case "/block" -> {
                unfriend(a, t);
                a.blocked.add(t);
            }
            case "/unblock" -> a.blocked.remove(t);
            default -> throw new Fail(404, "Not found: " + path);
        }
        send(t, "friends_changed", new JsonObject());
        return new JsonObject();
    }

    private static void befriend(Account a, Account t) {
        unfriend(a, t);
        a.friends.add(t);
        t.friends.add(a);
    }

    // ---------------------------------------------------------------- daily, solo, backup

    /** The streak others see: alive while the last daily was today or yesterday. */
    int streak(Account a) {
        return a.lastDay >= System.currentTimeMillis() / DAY - 1 ? a.streak : 0;
    }

    /** The player's own streak, kept while a repair is still possible. */
    private static int dailyStreak(Account a, long today) {
        return today - a.lastDay <= 1 + REPAIR_DAYS ? a.streak : 0;
    }

    private JsonObject dailyJson(Account a, long now) {
        long today = now / DAY;
        JsonArray top = new JsonArray();
        accounts.values().stream().filter(o -> o.dailyDay == today && o.dailyBest > 0)
                .sorted(Comparator.comparingLong(o -> o.dailyBest)).limit(10)
                .forEach(o -> top.add(obj("name", o.name, "millis", o.dailyBest, "streak", streak(o))));
        JsonObject o = obj("attempts", DAILY_TRIES, "attemptsUsed", a.dailyDay == today ? a.attemptsUsed : 0,
                "size", DAILY_SIZE, "blackout", today % 7 == 3, "best", a.dailyDay == today ? a.dailyBest : 0,
                "streak", dailyStreak(a, today), "bestStreak", a.bestStreak, "playedToday", a.lastDay == today,
                "nextAt", (today + 1) * DAY, "top", top);
        long missed = today - a.lastDay - 1;
        if (a.streak > 0 && missed >= 1 && missed <= REPAIR_DAYS) {
            JsonArray repair = new JsonArray();
            repair.add(obj("size", repairSize(a), "points", REPAIR_POINTS * missed));
            o.add("repair", repair);
            o.addProperty("missedDays", missed);
        }
        return o;
    }

    /** Repairs are paid from the best solo rating. */
    private static int repairSize(Account a) {
        return a.solo.entrySet().stream().max(Comparator.comparingLong(e -> e.getValue().rating))
                .map(Map.Entry::getKey).orElse(DAILY_SIZE);
    }

    private JsonObject daily(Account a, String path, JsonObject b, long now) {
        long today = now / DAY;
        switch (path) {
            case "/daily" -> {
            }
            case "/daily/start" -> {
                if (a.dailyDay != today) {
                    a.dailyDay = today;
                    a.attemptsUsed = 0;
                    a.dailyBest = 0;
                }
                if (a.attemptsUsed >= DAILY_TRIES) throw new Fail(409, "No tries left today");
                a.attemptsUsed++;
                if (a.lastDay != today) {
                    a.streak = a.lastDay == today - 1 ? a.streak + 1 : 1;
                    a.lastDay = today;
                    a.bestStreak = Math.max(a.bestStreak, a.streak);
                }
                String id = hex(6);
                dailyRuns.put(id, a);
                Random r = new Random(today * 0x9E3779B97F4A7C15L);
                byte[] seed = new byte[200];
                r.nextBytes(seed);
                return obj("seed", r.nextLong(), "board", HexFormat.of().formatHex(seed), "size", DAILY_SIZE,
                        "blackout", today % 7 == 3, "streak", a.streak, "id", id, "attempt", a.attemptsUsed);
            }
            case "/daily/finish" -> {
                if (dailyRuns.get(b.get("id").getAsString()) != a) throw new Fail(404, "Unknown daily attempt");
                dailyRuns.remove(b.get("id").getAsString());
                long millis = b.get("millis").getAsLong();
                if (b.get("won").getAsBoolean() && millis > 0) {
                    if (a.dailyDay == today) a.dailyBest = a.dailyBest == 0 ? millis : Math.min(a.dailyBest, millis);
                    a.bestDaily = a.bestDaily == 0 ? millis : Math.min(a.bestDaily, millis);
                }
            }
            case "/daily/repair" -> {
                JsonObject d = dailyJson(a, now);
                if (!d.has("repair")) throw new Fail(409, "Nothing to repair");
                Account.rec(a.solo, repairSize(a)).rating -= REPAIR_POINTS * d.get("missedDays").getAsLong();
                a.lastDay = today - 1;
            }
            default -> throw new Fail(404, "Not found: " + path);
        }
        return dailyJson(a, now);
    }

    /** A ranked solo run counts as lost from its start; a reported win puts the difference back. */
    private JsonObject solo(Account a, String path, JsonObject b) {
        if (path.equals("/solo/start")) {
            int size = size(b);
            Account.Rec r = Account.rec(a.solo, size);
            int boardRating = b.get("boardRating").getAsInt();
            boolean blackout = b.has("blackout") && b.get("blackout").getAsBoolean();
            long before = r.rating, ifLost = before + Scoring.soloLoss(before, boardRating, blackout);
            r.rating = ifLost;
            r.losses++;
            String id = hex(6);
            tickets.put(id, new Ticket(a, size, before, ifLost, boardRating, blackout));
            return obj("id", id, "before", before, "ifLost", ifLost);
        }
        Ticket t = tickets.get(b.get("id").getAsString());
        if (t == null || t.account() != a) throw new Fail(404, "Unknown solo run");
        tickets.remove(b.get("id").getAsString());
        Account.Rec r = Account.rec(a.solo, t.size());
        if (b.get("won").getAsBoolean()) {
            r.rating += t.before() + Scoring.soloWin(t.before(), t.boardRating(), b.get("timeLeft").getAsDouble(), t.blackout()) - t.ifLost();
            r.losses--;
            r.wins++;
            r.time(b.get("millis").getAsLong());
        }
        return obj("rating", r.rating);
    }

    private JsonObject backup(Account a) {
        JsonObject data = obj("sizes", Account.recs(a.ratings), "solo", Account.recs(a.solo));
        return obj("uuid", a.uuid, "data", Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Takes a stored backup only for an account with no games yet, and only its own. */
    private boolean restore(Account a, JsonObject b) {
        if (a.played() > 0 || !b.has("data") || b.has("uuid") && !a.uuid.equals(b.get("uuid").getAsString())) return false;
        JsonObject data = JsonParser.parseString(new String(Base64.getDecoder().decode(b.get("data").getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (String key : new String[]{"sizes", "solo"}) {
            if (!data.has(key)) continue;
            for (var e : data.getAsJsonObject(key).entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                Account.Rec r = Account.rec(key.equals("sizes") ? a.ratings : a.solo, Integer.parseInt(e.getKey()));
                r.rating = s.has("rating") ? s.get("rating").getAsLong() : 1000;
                r.wins = s.get("wins").getAsInt();
                r.losses = s.get("losses").getAsInt();
                r.draws = s.get("draws").getAsInt();
            }
        }
        return true;
    }
}
