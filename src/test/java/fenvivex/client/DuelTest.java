package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fenvivex.client.ui.DrawScreen;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Scoring;

import net.minecraft.network.chat.Component;

/** Ranked duels against Steve, rated solo runs, stats and the top 10, through the client's menu and screens. */
class DuelTest {
    @BeforeAll
    static void up() {
        Online.up();
    }

    @AfterAll
    static void down() {
        // Mode is put back to lockout for the tests that run after.
        BingoSettings.setMode("lockout");
        Online.down();
    }

    @Test
    void rankedDuelsWithDrawsRematchAndAway() {
        Rival steve = Online.steve;
        steve.forget();
        BingoSettings.setMode("lockout");
        Client.reset();
        Client.click("Minecraft Bingo");
        Client.click("3×3");
        Client.click("Find match");
        // Steve queues with the same size, mode and pool as Alex, so the two are paired.
        steve.post("/queue", "size", 3, "mode", "lockout", "pool", BingoSession.pool(false));
        ActiveMatch m = Online.ready();
        // The client must already be in the match's own world.
        assertEquals(m.worldId, MatchWorlds.currentWorldId());
        // Players are 0 and 1, so 1 - me is always Steve.
        int me = m.me;
        int taken = Online.free(m);
        steve.post("/match/claim", "square", taken);
        Online.until("Steve's claim", () -> m.owner(taken) == 1 - me);
        // Claiming every square Steve left makes Alex the winner.
        for (int i = 0; i < 9; i++) if (m.owner(i) == ActiveMatch.NOBODY) m.requestClaim(i);
        JsonObject end = steve.event("end");
        assertEquals(me, end.get("winner").getAsInt());
        long before = end.getAsJsonArray("ratingBefore").get(me).getAsLong();
        long delta = end.getAsJsonArray("ratingAfter").get(me).getAsLong() - before;
        // The change is K times one minus the expected score, rounded; e.g. K 40 and expected 0.25
        // give 30.
        assertEquals(Math.round(Scoring.K * (1 - Scoring.expectedScore(before,
                end.getAsJsonArray("ratingBefore").get(1 - me).getAsLong()))), delta);
        // The Results screen shows the gain with a plus sign.
        Online.text("(+" + delta + ")");

        Client.click("Rematch");
        // Steve must see Alex's rematch vote before adding his own.
        steve.event("rematch_vote");
        steve.post("/match/rematch");
        ActiveMatch again = Online.ready();
        steve.post("/match/draw");
        steve.event("draw_offer");
        Online.until("Steve's offer", () -> BingoSession.get().drawOfferBy() == 1 - me);
        // Key 5 opens the draw screen while Steve's offer is pending.
        MC.keyPress(5);
        Client.tick(1);
        assertInstanceOf(DrawScreen.class, Client.screen());
        Client.click("Decline");
        assertEquals(me, steve.event("draw_declined").get("declinedBy").getAsInt());
        Online.text("Offer draw");
        Client.click("Offer draw");
        assertEquals(me, steve.event("draw_offer").get("by").getAsInt());
        // Steve asking for a draw while Alex's offer stands ends the game as agreed.
        steve.post("/match/draw");
        assertEquals("draw agreed", steve.event("end").get("reason").getAsString());
        Online.text("Both agreed to a draw");
        assertEquals(ActiveMatch.Phase.ENDED, again.phase());

        Client.click("Main menu");
        // Going to the main menu declines the rematch.
        steve.event("rematch_declined");
        ActiveMatch separate = Online.duel(3, "separate");
        assertTrue(separate.separate);
        // Leaving the world marks Alex away to Steve; key 17 then offers Rejoin.
        MC.disconnectFromWorld(Component.literal("away"));
        assertTrue(steve.event("presence").get("away").getAsBoolean());
        MC.keyPress(17);
        Client.tick(1);
        Online.click("Rejoin (");
        Online.until("the match world", () -> BingoSession.get().inMatchWorld());
        int theirs = Online.free(separate);
        steve.post("/match/claim", "square", theirs);
        Online.until("Steve's claim", () -> separate.theirs(theirs));
        // In separate mode Steve's claim counts as theirs and leaves the square unowned for Alex.
        assertEquals(ActiveMatch.NOBODY, separate.owner(theirs));
        for (int i = 0; i < 9; i++) separate.requestClaim(i);
        // Alex claiming all nine ends it as a blackout.
        assertEquals("blackout", steve.event("end").get("reason").getAsString());
        Online.text("You filled the whole board first");
    }

    @Test
    void soloWhileSignedInIsRated() {
        String text = soloWin(3);
        BingoSession.Result r = BingoSession.get().result();
        // The Result's new rating must equal what the server's solo top 10 lists.
        Online.until("the server's rating", () -> r.ratingAfter[0] == rating("Alex", 3, true));
        assertTrue(r.rated && r.ratingAfter[0] > r.ratingBefore[0]);
        assertTrue(text.contains("(+" + (r.ratingAfter[0] - r.ratingBefore[0]) + ")"), text);
    }

    @Test
    void statsAndTopTenAfterGames() {
        Online.duel(1, "lockout").requestClaim(0);
        assertEquals("bingo", Online.steve.event("end").get("reason").getAsString());
        // Steve's own rated solo win puts him on the Solo top 10 beside Alex.
        String id = Online.steve.post("/solo/start", "size", 1, "boardRating", 1000, "avgMinutes", 2, "blackout", false)
                .get("id").getAsString();
        Online.steve.post("/solo/finish", "id", id, "won", true, "timeLeft", 0.5, "millis", 60_000);
        soloWin(1);
        Client.click("Bingo menu");
        for (String board : new String[]{"Multi", "Solo"}) {
            // Switches tab only when the wanted board isn't already shown.
            if (!Client.text().contains("[" + board + "]")) Client.click(board.equals("Solo") ? "Multi" : "Solo");
            Online.until("both on the " + board + " top 10", () -> Client.text().contains("[" + board + "]")
                    && Client.text().contains("| Alex |") && Client.text().contains("| Steve |"));
        }
        Client.click("Stats");
        Online.text("Lockout | 1 | 0 | 0 | 100%");
        Online.text("Solo | 1 | 0 | - | 100%");
    }

    /** A rated solo win on this size, from the menu; the Results screen's text. */
    private static String soloWin(int size) {
        Client.play(size + "×" + size);
        ActiveMatch m = Client.match();
        // Waits for Alex on the solo top 10, then 300 ms more, before the clock starts.
        Online.until("the run's ticket", () -> rating("Alex", size, true) != -1);
        long t = System.currentTimeMillis() + 300;
        Online.until("its reply", () -> System.currentTimeMillis() > t);
        // A ten-minute clock: 600 000 ms.
        Client.start(600_000);
        // Claims squares 0 to toWin - 1 in order.
        for (int i = 0; i < m.toWin(); i++) m.requestClaim(i);
        return Online.text("Solo  ·  ");
    }

    /** A player's rating on the server's top 10, -1 when not on it. */
    private static long rating(String name, int size, boolean solo) {
        // e.g. size 3 solo asks for /leaderboard?size=3&mode=solo.
        for (var e : Online.steve.get("/leaderboard?size=" + size + (solo ? "&mode=solo" : "")).getAsJsonArray("top"))
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("rating").getAsLong();
        return -1;
    }
}
