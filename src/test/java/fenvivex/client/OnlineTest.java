package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fenvivex.match.ActiveMatch;

/** Sign-in, the daily, the ratings backup and stale worlds, through the client's menu and screens. */
class OnlineTest {
    /**
     * One matchmaker and Steve for the whole class; tests share them.
     */
    @BeforeAll
    static void up() {
        Online.up();
    }

    @AfterAll
    static void down() {
        Online.down();
    }

    @Test
    void signInRetriesUntilTheServerAnswers() {
        // Starts with no server, so the menu first shows the failure, then recovers once up()
        // runs.
        Online.down();
        Client.click("Minecraft Bingo");
        Online.text("Can't reach the matchmaker");
        Online.up();
        // Two online: Alex and Steve.
        Online.text("Signed in as Alex  ·  2 online");
    }

    @Test
    void dailyTriesBestStreakAndRepair() {
        Client.reset();
        Client.click("Minecraft Bingo");
        Client.click("Daily");
        Online.text("Tries used: 0 of 3");
        Online.press("Play (try 1 of 3)");
        Online.until("the daily world", () -> Client.match() != null && Client.match().daily && BingoSession.get().inMatchWorld());
        ActiveMatch m = Client.match();
        Client.start(600_000);
        // Claims the first toWin squares in turn, enough to win the daily.
        for (int i = 0; i < m.toWin(); i++) m.requestClaim(i);
        Online.text("your best today");
        // Tries 2 and 3, each given up, use the remaining daily tries.
        for (int left = 2; left > 0; left--) {
            Online.press("Try again (" + left + ")");
            Online.until("the daily world", () -> Client.match() != null && BingoSession.get().inMatchWorld());
            MC.keyPress(5);
            Client.tick(1);
            Online.press("Give up");
            Online.press("Really give up?");
        }
        Online.text("No tries left");
        Online.press("Bingo menu");
        Online.press("Daily");
        Online.text("No tries left today");
        Online.text("Tries used: 3 of 3  ·  best ");
        Online.text("1-day streak");

        // Moves the server's day past a missed day, so the streak is flagged.
        Online.server.passDays(2);
        Online.press("Done");
        Online.press("Daily");
        Online.text("1-day streak (missed days!)");
        Online.press("Keep my streak");
        Online.until("the repair", () -> !Client.text().contains("missed"));
        Online.text("1-day streak");
    }

    @Test
    void backupKeptOnDiskAndRestoredToAFreshAccount() throws IOException {
        // On a 1×1 lockout board, claiming square 0 wins the duel at once.
        Online.duel(1, "lockout").requestClaim(0);
        Online.text("More than half the board");
        String uuid = BingoSession.get().me().get("uuid").getAsString();
        Path file = Client.DIR.resolve(".cache/mcb/" + uuid + ".dat");
        Online.until("the backup on disk", () -> Files.exists(file) && LocalBackup.gamesIn(LocalBackup.load(uuid)) > 0);
        // The restarted server keeps nothing, so ratings can only come back from the backup on
        // disk.
        Online.restart();
        Online.until("the restored ratings", () -> LocalBackup.games(BingoSession.get().me()) > 0);
        // Removed so later tests don't find a backup for this account.
        Files.delete(file);
    }

    @Test
    void staleBingoWorldsGoAfterLogin() throws IOException {
        // Only the world named bingo-stale must go; mine is the player's own and must stay.
        Path stale = Client.DIR.resolve("saves/bingo-stale"), mine = Client.DIR.resolve("saves/mine");
        for (Path world : new Path[]{stale, mine}) {
            Files.createDirectories(world);
            Files.writeString(world.resolve("level.dat"), "{}");
        }
        Online.restart();
        Online.until("the stale world deleted", () -> !Files.exists(stale));
        assertTrue(Files.exists(mine));
    }
}
