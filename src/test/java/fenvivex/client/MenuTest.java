package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fenvivex.client.ui.ResultsScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Bingo menu's choices, kept in config/minecraft-bingo.json, and solo play without the matchmaker. */
class MenuTest {
    static {
        // Runs once, when the class loads, so the client is up before the first test or reset.
        Client.init();
    }

    @AfterEach
    void reset() {
        // Runs after every test, so each one starts from Client.reset's state rather than the last
        // test's screens and choices.
        Client.reset();
    }

    private static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(Client.DIR.resolve("config/minecraft-bingo.json"))).getAsJsonObject();
    }

    @Test
    void anUnreadableConfigIsNeverWrittenOver() throws Exception {
        Path dir = Files.createTempDirectory("bingo-config");
        Path file = Files.createDirectories(dir.resolve("config")).resolve("minecraft-bingo.json");
        // Cut off before its closing brace, so it isn't valid JSON; the file must still read
        // exactly so at the end.
        String handEdited = "{\"boardSize\": 4, \"endlessBest\": 9,\n";
        Files.writeString(file, handEdited);
        // The same class path as this test's, turned into URLs for a loader that shares nothing
        // with this one.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] path = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) path[i] = Path.of(entries[i]).toUri().toURL();
        // A class loader of its own is a fresh game start on that folder.
        try (URLClassLoader start = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            // Reached by reflection because the classes from that loader differ from those this
            // test links against, so direct calls would reach the wrong copies.
            Object loader = start.loadClass(FabricLoader.class.getName()).getMethod("getInstance").invoke(null);
            loader.getClass().getMethod("setGameDir", Path.class).invoke(loader, dir);
            Class<?> settings = start.loadClass(BingoSettings.class.getName());
            // A choice made while the file can't be read must not overwrite it, though the session
            // keeps it.
            settings.getMethod("setBoardSize", int.class).invoke(null, 7);
            assertEquals(7, settings.getMethod("boardSize").invoke(null), "kept for the session");
        }
        assertEquals(handEdited, Files.readString(file));
    }

    @Test
    void choicesAreSavedAndReadBack() throws Exception {
        Client.reset();
        BingoSettings.setEndlessSize(10);
        Client.click("Minecraft Bingo");
        Client.click("7×7");
        assertFalse(Client.widget("7×7").active);
        assertEquals(7, config().get("boardSize").getAsInt());
        // A mode button shows the current mode, and clicking it switches to the other, so Lockout
        // becomes separate.
        Client.click("Mode: Lockout");
        assertEquals("separate", config().get("mode").getAsString());
        Client.click("Mode: Separate");
        Client.click("Goal: Half");
        assertTrue(config().get("endlessBlackout").getAsBoolean());
        Client.click("Goal: Blackout");
        assertFalse(config().get("endlessBlackout").getAsBoolean());

        Client.click("∞");
        Client.click("Size: 10×10");
        // A plain click wrapped 10 round to 1; the true flag steps back, 1 to 10, then 10 to 9.
        Client.click(Client.widget("Size: 1×1"), true);
        Client.click(Client.widget("Size: 10×10"), true);
        assertEquals(9, config().get("endlessSize").getAsInt());
        Client.click("Done");
        assertInstanceOf(TitleScreen.class, Client.screen());
        Client.click("Minecraft Bingo");
        assertFalse(Client.widget("∞").active);
        assertTrue(Client.text().contains("Reroll at 41"), Client.text());
        assertEquals("lockout", config().get("mode").getAsString());
    }

    @Test
    void withoutTheMatchmakerSoloStillWorksUnrated() throws Exception {
        Client.reset();
        Client.click("Minecraft Bingo");
        // Up to 200 polls of 25 ms, about 5 s, for the matchmaker to report its failure.
        for (int i = 0; i < 200 && BingoSession.get().matchmaker.error() == null; i++) Thread.sleep(25);
        assertTrue(Client.text().contains("Can't reach the matchmaker"), Client.text());
        Client.click("5×5");
        assertFalse(Client.widget("Find match").active);
        assertTrue(Client.widget("Play solo").getTooltip().message().getString().contains("Not signed in, so this game won't be rated."));
        Client.click("Play solo");
        assertTrue(Client.match().practice);
        Client.start(600_000);
        // As in SoloTest, this key and a tick open the board screen, where Give up is.
        MC.keyPress(5);
        Client.tick(1);
        Client.click("Give up");
        Client.click("Really give up?");
        assertInstanceOf(ResultsScreen.class, Client.screen());
        assertFalse(BingoSession.get().result().rated);
        assertTrue(Client.text().contains("Not rated (not signed in to the matchmaker)"), Client.text());
    }
}
