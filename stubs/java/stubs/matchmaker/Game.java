// Stand-in for the game's matchmaking server: one online match, its claims, clocks and result.
package stubs.matchmaker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import fenvivex.square.Board;
import fenvivex.square.Scoring;

final class Game {
    static final int[] COLORS = {0xE04848, 0x4878E0};
    static final long COUNTDOWN_MS = 5_000, READY_MS = 120_000, AWAY_MS = 120_000, SILENT_MS = 20_000;

    final Matchmaker mm;
    final String id;
    final long seed;
    final String board;
    final Account[] p;
    final int size;
    final String mode;
    final String pool;
    final boolean priv;
    final int minTier, maxTier;
    final long created;
    String phase = "WAITING";
    long goAt;
    final int[] owners;
    final boolean[][] claims;
    final boolean[] ready = new boolean[2], rematch = new boolean[2], left = new boolean[2];
    final long[] beat = new long[2], deadline = new long[2];
    int drawOffer = -1;

    Game(Matchmaker mm, String id, long seed, Account a, Account b, int size, String mode, String pool,
            boolean priv, int minTier, int maxTier, long now) {
        this.mm = mm;
        this.id = id;
        this.seed = seed;
        this.board = Board.newSeed();
        this.p = new Account[]{a, b};
        this.size = size;
        this.mode = mode;
        this.pool = pool;
        this.priv = priv;
        this.minTier = minTier;
        this.maxTier = maxTier;
        this.created = now;
        this.owners = new int[size * size];
        Arrays.fill(owners, -1);
        this.claims = new boolean[2][size * size];
        Arrays.fill(beat, now);
    }

    boolean separate() {
        return "separate".equals(mode);
    }

    boolean ended() {
        return phase.equals("ENDED");
    }

    int index(Account a) {
        return p[0] == a ? 0 : 1;
    }

    /** The client's rule (ActiveMatch.toWin): the whole board when separate, else a strict majority. */
    int toWin() {
        return separate() ? owners.length : Board.toWin(size);
    }

    int score(int player) {
        int n = 0;
        for (int i = 0; i < owners.length; i++) n += (separate() ? claims[player][i] : owners[i] == player) ? 1 : 0;
        return n;
    }

    JsonObject json(int you) {
        JsonObject o = Matchmaker.obj("id", id, "seed", seed, "board", board, "size", size,
                "names", Matchmaker.GSON.toJsonTree(new String[]{p[0].name, p[1].name}),
                "colors", Matchmaker.GSON.toJsonTree(COLORS), "you", you, "pool", pool, "mode", mode,
                "private", priv, "minTier", minTier, "maxTier", maxTier,
                "streaks", Matchmaker.GSON.toJsonTree(new int[]{mm.streak(p[0]), mm.streak(p[1])}), "phase", phase);
        if (phase.equals("PLAYING")) o.addProperty("goAt", goAt);
        if (drawOffer != -1) o.addProperty("drawOffer", drawOffer);
        board(o);
        return o;
    }

    private void board(JsonObject o) {
        o.add("owners", Matchmaker.GSON.toJsonTree(owners));
        if (!separate()) return;
        JsonArray all = new JsonArray();
        for (boolean[] mine : claims) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < mine.length; i++) if (mine[i]) list.add(i);
            all.add(list);
        }
        o.add("claims", all);
    }

    void both(String type, JsonObject e) {
        for (Account a : p) if (a.game == this) mm.send(a, type, e);
    }

    void ready(int i, long now) {
        ready[i] = true;
        if (!phase.equals("WAITING") || !ready[1 - i]) return;
        phase = "PLAYING";
        goAt = now + mm.countdownMillis;
        Arrays.fill(beat, now);
        both("start", Matchmaker.obj("goAt", goAt));
    }

    /** First claim wins a square (in separate mode each player claims their own). */
    boolean claim(int i, int square, long now) {
        if (!phase.equals("PLAYING") || now < goAt || square < 0 || square >= owners.length) return false;
        if (separate() ? claims[i][square] : owners[square] != -1) return false;
        if (separate()) claims[i][square] = true;
        else owners[square] = i;
        drawOffer = -1;
        both("claim", Matchmaker.obj("square", square, "by", i));
        if (score(i) >= toWin()) end(i, separate() ? "blackout" : "bingo", now);
        else if (!separate() && Arrays.stream(owners).noneMatch(o -> o == -1)) end(-1, "board full", now);
        return true;
    }

    void presence(int i, boolean inWorld, long now) {
        beat[i] = now;
        away(i, !inWorld, now);
    }

    private void away(int i, boolean away, long now) {
        if (away == (deadline[i] != 0)) return;
        deadline[i] = away ? now + AWAY_MS : 0;
        JsonObject e = Matchmaker.obj("away", away);
        if (away) e.addProperty("deadline", deadline[i]);
        if (p[1 - i].game == this) mm.send(p[1 - i], "presence", e);
    }

    void tick(long now) {
        if (phase.equals("WAITING") && now - created > READY_MS) end(-1, "cancelled", now);
        if (!phase.equals("PLAYING")) return;
        for (int i = 0; i < 2; i++) {
            if (now - beat[i] > SILENT_MS) away(i, true, now);
            if (deadline[i] != 0 && now > deadline[i]) {
                end(1 - i, "disconnect", now);
                return;
            }
        }
    }

    void draw(int i, long now) {
        if (!phase.equals("PLAYING")) return;
        if (drawOffer == 1 - i) end(-1, "draw agreed", now);
        else if (drawOffer == -1) {
            drawOffer = i;
            both("draw_offer", Matchmaker.obj("by", i));
        }
    }

    void decline(int i) {
        if (drawOffer == -1) return;
        both("draw_declined", Matchmaker.obj("by", drawOffer, "declinedBy", i));
        drawOffer = -1;
    }

    /** Elo (K 32, x1.5 separate); a private draw costs both 5 x size, a private walkover gives the winner nothing. */
    void end(int winner, String reason, long now) {
        if (ended()) return;
        phase = "ENDED";
        mm.games.remove(this);
        boolean rated = !reason.equals("cancelled");
        long[] before = {p[0].rating(size), p[1].rating(size)}, after = before.clone();
        boolean walkover = reason.equals("forfeit") || reason.equals("disconnect");
        for (int k = 0; rated && k < 2; k++) {
            double s = winner == -1 ? 0.5 : winner == k ? 1 : 0;
            after[k] += priv && winner == -1 ? -5L * size : priv && winner == k && walkover ? 0
                    : Math.round(Scoring.K * (separate() ? 1.5 : 1) * (s - Scoring.expectedScore(before[k], before[1 - k])));
            long millis = winner == k && !walkover && goAt > 0 ? now - goAt : 0;
            p[k].record(size, mode, winner == -1 ? 0 : winner == k ? 1 : -1, after[k], millis, p[1 - k], now);
        }
        JsonObject e = Matchmaker.obj("winner", winner, "reason", reason, "rated", rated,
                "ratingBefore", Matchmaker.GSON.toJsonTree(before), "ratingAfter", Matchmaker.GSON.toJsonTree(after));
        board(e);
        both(rated ? "end" : "cancelled", e);
    }
}
