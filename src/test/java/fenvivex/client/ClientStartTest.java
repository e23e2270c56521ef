package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import fenvivex.client.ui.BingoMenuScreen;
import fenvivex.client.ui.BoardScreen;
import fenvivex.client.ui.SaveLaterScreen;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** FenviVexClient's buttons, keys and commands, as the game's screens, keyboard and chat reach them. */
class ClientStartTest {
    static {
        Client.init();
    }

    private static final int ESCAPE = 41;

    @AfterEach
    void reset() {
        Client.reset();
        // Slot 2 is deleted after each test, since the savelater test writes to it.
        EndlessSaves.delete(2);
    }

    private static AbstractWidget byKey(String key) {
        // Matches by translation key rather than text, hidden widgets included; throws when none
        // matches.
        return Client.screen().children().stream().filter(w -> w.getMessage().equals(Component.translatable(key)))
                .findFirst().orElseThrow();
    }

    @Test
    void titleWorldListAndServerListGetTheBingoButton() {
        Client.reset();
        AbstractWidget single = byKey("menu.singleplayer"), bingo = Client.widget("Minecraft Bingo");
        // On the title screen the Bingo button sits 24 px left of Singleplayer, on the same row.
        assertEquals(single.getX() - 24, bingo.getX());
        assertEquals(single.getY(), bingo.getY());
        Client.click(bingo, false);
        assertInstanceOf(BingoMenuScreen.class, Client.screen());

        for (Class<?> list : new Class<?>[] {SelectWorldScreen.class, JoinMultiplayerScreen.class}) {
            Client.reset();
            Client.click(byKey(list == SelectWorldScreen.class ? "menu.singleplayer" : "menu.multiplayer"), false);
            assertInstanceOf(list, Client.screen());
            var parent = Client.screen();
            bingo = Client.widget("Minecraft Bingo");
            // On the world and server lists it sits at 6, 6 instead.
            assertEquals(6, bingo.getX());
            assertEquals(6, bingo.getY());
            Client.click(bingo, false);
            assertInstanceOf(BingoMenuScreen.class, Client.screen());
            MC.keyPress(ESCAPE);
            // Escape from the Bingo menu returns to the very list screen it was opened from.
            assertSame(parent, Client.screen());
        }
    }

    @Test
    void pauseMenuInAMatchHasTheBoardLocksLanAndSavesEndlessForLater() {
        Client.play("3×3");
        MC.keyPress(ESCAPE);
        assertInstanceOf(PauseScreen.class, Client.screen());
        AbstractWidget stats = byKey("gui.stats"), board = Client.widget("Bingo board");
        // The board button sits 4 px right of Stats.
        assertEquals(stats.getX() + stats.getWidth() + 4, board.getX());
        // Open to LAN is disabled during a match.
        assertFalse(byKey("menu.shareToLan").active);
        assertNotNull(byKey("menu.returnToMenu"));
        Client.click(board, false);
        assertInstanceOf(BoardScreen.class, Client.screen());
        Client.click("Back");
        assertInstanceOf(PauseScreen.class, Client.screen());

        Client.play("∞");
        MC.keyPress(ESCAPE);
        // In endless the pause menu has Save for Later and no Return to Menu.
        assertTrue(Client.screen().children().stream().noneMatch(w -> w.getMessage().equals(Component.translatable("menu.returnToMenu"))));
        Client.click("Save for Later");
        assertInstanceOf(SaveLaterScreen.class, Client.screen());
    }

    @Test
    void keysOpenTheMenuAndTheBoard() {
        Client.play("3×3");
        // Key 17 opens the menu and key 5 the board, each on the next tick.
        MC.keyPress(17);
        Client.tick(1);
        assertInstanceOf(BingoMenuScreen.class, Client.screen());
        MC.keyPress(ESCAPE);
        // Escape closes the menu straight back to the game, with no screen.
        assertNull(Client.screen());
        MC.keyPress(5);
        Client.tick(1);
        assertInstanceOf(BoardScreen.class, Client.screen());
    }

    @Test
    void commandsOpenTheirScreensOnceChatIsClosed() {
        Client.play("3×3");
        MC.chat("/savelater");
        Client.tick(1);
        // In a timed match /savelater opens nothing and only explains in chat.
        assertNull(Client.screen());
        assertTrue(Client.chat().getLast().startsWith("Only Endless games can be saved"), Client.chat().toString());
        MC.chat("/bingo board");
        // Screens from commands open on the next tick, after chat has closed.
        assertNull(Client.screen());
        Client.tick(1);
        assertInstanceOf(BoardScreen.class, Client.screen());
        MC.gui.setScreen(null);
        MC.chat("/bingo");
        Client.tick(1);
        assertInstanceOf(BingoMenuScreen.class, Client.screen());

        // Size 1 makes the slot summary read 1×1 with 0 done.
        BingoSettings.setEndlessSize(1);
        for (int run = 0; run < 2; run++) {
            Client.play("∞");
            String world = Client.match().worldId;
            MC.chat("/savelater");
            Client.tick(1);
            assertInstanceOf(SaveLaterScreen.class, Client.screen());
            MC.gui.setScreen(null);
            MC.chat("/savelater 2");
            Client.tick(1);
            // The second run finds slot 2 taken; the repeated command then goes ahead.
            if (run == 1) {
                assertTrue(Client.chat().getLast().startsWith("Save 2 already has a run (1×1, 0 done)"), Client.chat().toString());
                MC.chat("/savelater 2");
                Client.tick(1);
            }
            Client.tick(2);
            assertInstanceOf(BingoMenuScreen.class, Client.screen());
            // Saving moves the run into the slot: the slot file exists and the match world folder
            // is gone.
            assertTrue(Files.isRegularFile(Client.DIR.resolve("saves/bingosave-2/bingo-endless.json")));
            assertFalse(Files.exists(Client.DIR.resolve("saves").resolve(world)));
        }
    }
}
