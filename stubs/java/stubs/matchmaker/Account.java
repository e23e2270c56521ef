// Stand-in for the game's matchmaking server: one player's account, records, friends and event queue.
package stubs.matchmaker;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class Account {
    /** Rating and record for one board size (and mode, for the stats). */
    static final class Rec {
        long rating = 1000;
        int wins, losses, draws, timed;
        long fastest, total;

        JsonObject json() {
            return Matchmaker.obj("rating", rating, "wins", wins, "losses", losses, "draws", draws);
        }

        JsonObject stats() {
            return Matchmaker.obj("wins", wins, "losses", losses, "draws", draws, "fastest", fastest,
                    "average", timed == 0 ? 0 : total / timed);
        }

        void count(int result) {
            if (result > 0) wins++;
            else if (result < 0) losses++;
            else draws++;
        }

        void time(long millis) {
            if (millis <= 0) return;
            fastest = fastest == 0 ? millis : Math.min(fastest, millis);
            total += millis;
            timed++;
        }
    }

    final String name;
    final String uuid;
    /** Starts at the clock so a restarted server's numbers stay above what clients already saw. */
    long seq = System.currentTimeMillis();
    long lastSeen;
    final ArrayDeque<JsonObject> events = new ArrayDeque<>();

    final Map<Integer, Rec> ratings = new TreeMap<>();
    final Map<Integer, Rec> solo = new TreeMap<>();
    /** "lockout:N" / "separate:N". */
    final Map<String, Rec> games = new TreeMap<>();

    final Set<Account> friends = new LinkedHashSet<>();
    final Set<Account> requestsIn = new LinkedHashSet<>();
    final Set<Account> requestsOut = new LinkedHashSet<>();
    final Set<Account> blocked = new LinkedHashSet<>();
    final LinkedList<Account> recent = new LinkedList<>();
    /** Wins, losses, draws against each opponent. */
    final Map<Account, int[]> h2h = new HashMap<>();
    final Map<Account, Long> lastPlayed = new HashMap<>();
    boolean appearOffline;

    Game game;
    Matchmaker.Lobby lobby;
    int qSize;
    String qMode = "lockout";
    String qPool = "";
    long qSince;

    long dailyDay = -1;
    long lastDay = Long.MIN_VALUE / 2;
    long dailyBest;
    long bestDaily;
    int attemptsUsed;
    int streak;
    int bestStreak;

    Account(String name) {
        this.name = name;
        // No session check runs, so there is no account profile to take a UUID from: it is derived
        // from the name alone, the way Minecraft does for offline-mode players.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    long rating(int size) {
        Rec r = ratings.get(size);
        return r == null ? 1000 : r.rating;
    }

    static <K> Rec rec(Map<K, Rec> map, K key) {
        return map.computeIfAbsent(key, k -> new Rec());
    }

    int played() {
        int n = 0;
        for (Map<Integer, Rec> m : java.util.List.of(ratings, solo))
            for (Rec r : m.values()) n += r.wins + r.losses + r.draws;
        return n;
    }

    /** A finished duel: result 1 win, -1 loss, 0 draw. */
    void record(int size, String mode, int result, long rating, long millis, Account opponent, long now) {
        Rec r = rec(ratings, size);
        r.rating = rating;
        r.count(result);
        Rec g = rec(games, mode + ":" + size);
        g.count(result);
        g.time(millis);
        h2h.computeIfAbsent(opponent, k -> new int[3])[result > 0 ? 0 : result < 0 ? 1 : 2]++;
        lastPlayed.put(opponent, now);
        recent.remove(opponent);
        recent.addFirst(opponent);
        if (recent.size() > 10) recent.removeLast();
    }

    static JsonObject recs(Map<Integer, Rec> map) {
        JsonObject o = new JsonObject();
        map.forEach((size, r) -> o.add(String.valueOf(size), r.json()));
        return o;
    }
}
