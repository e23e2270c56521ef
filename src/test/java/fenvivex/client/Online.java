package fenvivex.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import fenvivex.match.ActiveMatch;

import stubs.matchmaker.Matchmaker;

/**
 * The matchmaker stand-in on the loopback port the test client's config names; Alex is the client, Steve a second
 * player over HTTP. Each online test class brings it up and, so the offline tests find the client as they expect,
 * takes it down again, with the client signed out.
 */
final class Online {
    static final int PORT;
    static Matchmaker server;
    static Rival steve;

    static {
        Client.reset();
        PORT = URI.create(BingoSession.get().matchmaker.server()).getPort();
    }

    private Online() {}

    /** A fresh server and Steve on it; back once Alex, on the Bingo menu, has logged in and has his account from it. */
    static void up() {
        Client.reset();
        server = start();
        // Kept short so ready() waits only briefly for both sides' countdown.
        server.countdownMillis = 200;
        steve = new Rival(PORT, "Steve");
        // The wait below needs a new account object, not merely a logged-in state carried over
        // from an earlier server.
        Object old = BingoSession.get().me();
        Client.click("Minecraft Bingo");
        until("login", () -> BingoSession.get().matchmaker.loggedIn() && BingoSession.get().me() != old);
    }

    /** Leaves the client signed out, as the offline tests expect: a fresh server refuses its token, then stops. */
    static void down() {
        Client.reset();
        steve.close();
        server.stop();
        // A fresh server doesn't know the old token, so this request makes the client drop it; its
        // failure is swallowed.
        server = start();
        BingoSession.get().matchmaker.get("/me").exceptionally(e -> null).join();
        server.stop();
        // Both must hold: no token, and an error showing the server is gone, not just refusing.
        until("sign-out", () -> !BingoSession.get().matchmaker.loggedIn()
                && String.valueOf(BingoSession.get().matchmaker.error()).contains("Can't reach"));
    }

    /** The server restarted with nothing kept. */
    static void restart() {
        steve.close();
        server.stop();
        up();
    }

    private static Matchmaker start() {
        try {
            return Matchmaker.start(PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ticks the client until this holds (20 s at most); the screen's text at that moment. */
    static String until(String what, BooleanSupplier ok) {
        // A wall-clock deadline of 20 s; each round is one client tick and a 5 ms sleep.
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + "; screen: " + Client.text());
            Client.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return Client.text();
    }

    static String text(String part) {
        return until("\"" + part + "\"", () -> Client.text().contains(part));
    }

    /** Waits for a button with this label and clicks it. */
    static void press(String label) {
        // Only visible widgets count, and the label must match in full.
        until("[" + label + "]", () -> Client.screen() != null && Client.screen().children().stream()
                .anyMatch(w -> w.visible && w.getMessage().getString().equals(label)));
        Client.click(label);
    }

    /** Clicks the button whose label starts so. */
    static void click(String start) {
        // The first visible match wins when several labels share the start; none at all fails with
        // the screen's text.
        Client.click(Client.screen().children().stream().filter(w -> w.visible && w.getMessage().getString().startsWith(start))
                .findFirst().orElseThrow(() -> new AssertionError("no " + start + " in " + Client.text())), false);
    }

    /** Both ready in the match Alex has just been put in; back once its countdown is over on both sides. */
    static ActiveMatch ready() {
        // Steve must see the match before posting ready; the start event then gives the time both
        // sides go.
        steve.event("match");
        steve.post("/match/ready");
        long goAt = steve.event("start").get("goAt").getAsLong();
        until("the match", () -> Client.match() != null);
        ActiveMatch m = Client.match();
        // A little past the start, so claims the world makes at once (the biome at spawn, say) are in.
        until("match start", () -> System.currentTimeMillis() > goAt + 300 && m.phase() != ActiveMatch.Phase.WAITING
                && m.phase() != ActiveMatch.Phase.COUNTDOWN);
        return m;
    }

    /** The first square nobody owns. */
    static int free(ActiveMatch m) {
        // Precondition: some square is unowned, as the scan has no upper bound.
        int i = 0;
        while (m.owner(i) != ActiveMatch.NOBODY) i++;
        return i;
    }

    /** A ranked duel of this size and mode, queued from both sides and started. */
    static ActiveMatch duel(int size, String mode) {
        // Drops events from earlier matches, so the match event taken next is this duel's.
        steve.forget();
        // Set before queueing, since queue takes only the size.
        BingoSettings.setMode(mode);
        BingoSession.get().queue(size);
        // Steve queues with the same size, mode and pool as Alex.
        steve.post("/queue", "size", size, "mode", mode, "pool", BingoSession.pool(false));
        return ready();
    }
}
