package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fenvivex.client.ui.LobbyScreen;
import fenvivex.match.ActiveMatch;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.Toast;

/** Private lobbies and friends against Steve, through the Private and Friends screens and the J key. */
class LobbyFriendsTest {
    private static final int ENTER = 40;

    @BeforeAll
    static void up() {
        Online.up();
    }

    @AfterAll
    static void down() {
        Online.down();
    }

    @Test
    void privateLobbyFromCodeToMatch() {
        Rival steve = Online.steve;
        steve.forget();
        Client.reset();
        Client.click("Minecraft Bingo");
        Client.click("Private");
        // An unknown code is refused before any lobby exists.
        type("NOPE-NOPE");
        Client.click("Join");
        Online.text("No lobby with that code");
        Client.click("Make a lobby");
        Online.until("a lobby", () -> BingoSession.get().lobby() != null);
        String code = BingoSession.get().lobby().get("code").getAsString();
        Client.click("Copy");
        assertEquals(code, MC.keyboardHandler.clipboard);
        steve.post("/lobby/join", "code", code, "pool", BingoSession.pool(false), "shuffler", false);
        Online.text("Steve");
        // Shift-click steps the size down: 5×5, then 4×4, then 3×3.
        Client.click(Client.widget("Size: 5×5"), true);
        Online.text("Size: 4×4");
        Client.click(Client.widget("Size: 4×4"), true);
        Online.text("Size: 3×3");
        // A plain click turns Lockout into Separate.
        Client.click("Mode: Lockout");
        Online.text("Mode: Separate");
        Online.click("Easiest");
        // Easiest sets the lobby's minimum tier to 2.
        Online.until("the tier window", () -> BingoSession.get().lobby().get("minTier").getAsInt() == 2);
        type("hi");
        MC.keyPress(ENTER);
        steve.post("/lobby/chat", "text", "gg");
        Online.text("Alex: hi");
        Online.text("Steve: gg");
        Client.click("Ready");
        steve.post("/lobby/ready", "ready", true);
        ActiveMatch m = Online.ready();
        // Size, mode and tier from the lobby carry into the match.
        assertTrue(m.privateMatch && m.separate && m.size == 3 && m.minTier == 2, m.size + " " + m.minTier);
        steve.post("/match/forfeit");
        Online.text("Opponent forfeited");
        // An opponent's forfeit awards no points.
        Online.text("no points when the other player leaves");

        Client.reset();
        Client.click("Minecraft Bingo");
        Client.click("Private");
        // Steve hosts this time, so Alex joins as Guest and can be kicked.
        code = steve.post("/lobby/create", "pool", BingoSession.pool(false), "shuffler", false).get("code").getAsString();
        type(code);
        Client.click("Join");
        Online.text("Guest");
        steve.post("/lobby/kick");
        Online.text("You were removed from the lobby");
        // After a kick the same code can be joined again.
        Client.click("Join");
        Online.text("Guest");
        steve.post("/lobby/leave");
        Online.text("The host closed the lobby");
    }

    @Test
    void friendsFromRequestToChallenge() throws IOException {
        Rival steve = Online.steve;
        Client.reset();
        Online.press("Minecraft Bingo");
        Online.press("Friends");
        type("Nobody");
        Online.press("Add friend");
        Online.text("Nobody called Nobody has played bingo");
        type("Steve");
        Online.press("Add friend");
        Online.text("Friend request sent to Steve");
        String alex = BingoSession.get().me().get("uuid").getAsString();
        steve.post("/friends/accept", "uuid", alex);
        sure("Remove");
        // Removing asks first; Steve's friend list must then be empty.
        Online.until("Steve unfriended", () -> steve.get("/friends").getAsJsonArray("friends").isEmpty());

        steve.post("/friends/request", "name", "Alex");
        Online.press("Requests (1)");
        Online.press("Decline");
        Online.until("the request declined", () -> steve.get("/friends").getAsJsonArray("requestsOut").isEmpty());
        steve.post("/friends/request", "name", "Alex");
        sure("Block");
        // Once blocked, Steve's requests to Alex come back with an error.
        Online.until("the block", () -> steve.post("/friends/request", "name", "Alex").has("error"));
        Online.press("Blocked");
        Online.press("Unblock");
        Online.until("the unblock", () -> !steve.post("/friends/request", "name", "Alex").has("error"));
        // The request that went through after unblocking shows as one pending.
        Online.press("Requests (1)");
        Online.press("Decline");
        Online.text("No friend requests");
        type("Steve");
        Online.press("Add friend");
        // Cancel withdraws the request, so Steve has none incoming.
        Online.press("Cancel");
        Online.text("No friend requests");
        assertTrue(steve.get("/friends").getAsJsonArray("requestsIn").isEmpty());

        type("Steve");
        Online.press("Add friend");
        Online.text("Friend request sent to Steve");
        steve.post("/friends/accept", "uuid", alex);
        // Offline on makes Alex offline to Steve, and a challenge is refused.
        Online.press("Offline: Off");
        Online.until("Alex offline to Steve", () -> friend(steve).get("status").getAsString().equals("offline"));
        assertEquals("Alex is offline", steve.post("/challenge", "uuid", alex, "pool", BingoSession.pool(false)).get("error").getAsString());
        Online.press("Offline: On");
        Online.until("Alex back", () -> !friend(steve).get("status").getAsString().equals("offline"));
        steve.post("/challenge", "uuid", alex, "pool", BingoSession.pool(false), "shuffler", false);
        // A plain world to be in when the challenge toast arrives.
        Files.createDirectories(Client.DIR.resolve("saves/plain"));
        Online.until("the challenge toast", () -> toasts().contains("Steve challenges you!"));
        MC.joinWorld("plain");
        // Key 13 answers the challenge from inside that world and opens a lobby with a guest.
        MC.keyPress(13);
        Online.until("the lobby screen", () -> Client.screen() instanceof LobbyScreen && BingoSession.get().lobby() != null);
        assertTrue(BingoSession.get().lobby().has("guest"));
        Online.text("Steve");
        Online.press("Leave");
    }

    /** Removing and blocking ask first. */
    private static void sure(String label) {
        Online.press(label);
        Online.press("Sure?");
    }

    /** Types into the screen's visible text box, cleared first. */
    private static void type(String text) {
        EditBox box = (EditBox) Client.screen().children().stream().filter(w -> w instanceof EditBox && w.visible).findFirst().orElseThrow();
        // Cleared first, so the typed text doesn't join what the box held.
        box.setValue("");
        Client.click(box, false);
        MC.typeText(text);
        Client.tick(1);
    }

    private static JsonObject friend(Rival steve) {
        // Reads only Steve's first friend; throws when he has none.
        return steve.get("/friends").getAsJsonArray("friends").get(0).getAsJsonObject();
    }

    private static String toasts() {
        // Toasts are drawn into a 160 by 32 canvas to read their text.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(160, 32);
        for (Toast t : MC.gui.toastManager().added) t.extractRenderState(g, MC.font, 0);
        return String.join(" | ", g.texts);
    }
}
