package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import fenvivex.client.ui.BingoMenuScreen;
import fenvivex.client.ui.SaveLaterScreen;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Square.Kind;
import fenvivex.square.Square.Mode;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Endless: no clock, a new board each time, the best kept, Save for Later into a slot, Load and Delete. */
class EndlessTest {
    static {
        Client.init();
    }

    @AfterEach
    void reset() {
        Client.reset();
        // Slot 1 is cleared after each test.
        EndlessSaves.delete(1);
    }

    private static void give(ActiveMatch m, int square) {
        Client.player().getInventory().add(new ItemStack(m.square(square).item()));
        // Ticks after the item lands so the claim is counted before the test checks.
        Client.tick(6);
    }

    @Test
    void boardsRollAndTheRunIsSavedLoadedAndDeleted() {
        BingoSettings.setEndlessSize(2);
        BingoSettings.setBlackout(false);
        int best = BingoSettings.endlessBest(2, false);
        Client.play("∞");
        ActiveMatch m = Client.match();
        assertTrue(m.endless && m.clockReady());
        // Endless has no clock, so it is set to 0.
        Client.start(0);
        int[] items = new int[8];
        // Eight distinct obtainable item squares: four for each planted board.
        for (int i = 0; i < 8; i++) items[i] = Client.find(Kind.ITEM, Mode.OBTAIN, i);
        Client.board(items[0], Mode.OBTAIN, items[1], Mode.OBTAIN, items[2], Mode.OBTAIN, items[3], Mode.OBTAIN);
        // Three squares done roll board #2 and raise the best to at least 3.
        for (int i = 0; i < 3; i++) give(m, i);
        assertEquals("Bingo! New board (#2)", MC.gui.hud.overlay.getString());
        assertEquals(Math.max(best, 3), BingoSettings.endlessBest(2, false));
        // No time left is shown in endless.
        assertFalse(Client.text().contains("left"), Client.text());
        Client.board(items[4], Mode.OBTAIN, items[5], Mode.OBTAIN, items[6], Mode.OBTAIN, items[7], Mode.OBTAIN);
        give(m, 0);
        // Items still held from the first board may claim a square of the random one before it is replaced.
        int done = m.endlessDone();
        // Snapshots taken before saving, to compare with the loaded run.
        int[] board = m.board.clone(), owners = m.ownersSnapshot();
        long played = m.elapsedMillis();

        MC.keyPress(41);
        Client.click("Save for Later");
        assertInstanceOf(SaveLaterScreen.class, Client.screen());
        // The first button on the Save for Later screen is slot 1.
        Client.click(Client.screen().children().getFirst(), false);
        Client.tick(12);
        Path slot = Client.DIR.resolve("saves/bingosave-1");
        assertTrue(Files.isRegularFile(slot.resolve("bingo-endless.json")));
        assertFalse(Files.exists(Client.DIR.resolve("saves").resolve(m.worldId)));
        assertInstanceOf(BingoMenuScreen.class, Client.screen());
        assertTrue(Client.text().contains("2×2 Half | " + done + " done"), Client.text());

        Client.click("Load");
        ActiveMatch loaded = Client.match();
        assertEquals(loaded.worldId, MatchWorlds.currentWorldId());
        // Loading takes the run out of its slot folder.
        assertFalse(Files.exists(slot));
        assertArrayEquals(board, loaded.board);
        assertArrayEquals(owners, loaded.ownersSnapshot());
        assertEquals(done, loaded.endlessDone());
        // Played time must survive within 100 ms.
        assertEquals(played, loaded.elapsedMillis(), 100);

        MC.chat("/savelater 1");
        Client.tick(12);
        Client.click("Delete");
        // Delete only asks; the slot goes after Sure?.
        assertTrue(Files.exists(slot));
        Client.click("Sure?");
        assertFalse(Files.exists(slot));
        assertFalse(Client.widget("∞").active);
        assertFalse(Client.text().contains(done + " done"), Client.text());
    }

    @Test
    void aSaveWithAModeNameOfAnotherVersionLoadsOnANewBoard() throws Exception {
        BingoSettings.setEndlessSize(2);
        Client.play("∞");
        Client.start(0);
        MC.chat("/savelater 1");
        Client.tick(12);
        Path file = Client.DIR.resolve("saves/bingosave-1/bingo-endless.json");
        // Every mode name becomes GONE, which matches no Mode; the load must still give a 2×2
        // endless board.
        Files.writeString(file, Files.readString(file).replaceAll("\"(OBTAIN|MINE|TOUCH)\"", "\"GONE\""));
        Client.click("Load");
        ActiveMatch loaded = Client.match();
        assertEquals(loaded.worldId, MatchWorlds.currentWorldId());
        assertTrue(loaded.endless && loaded.squares() == 4);
    }
}
