package fenvivex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import fenvivex.FenviVex;
import fenvivex.square.Board;

import net.fabricmc.loader.api.FabricLoader;

/** Tiny JSON config in the game's config dir for user preferences. */
public final class BingoSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("minecraft-bingo.json");
    private static JsonObject json;
    // Set when the file is there but can't be read; it is then never written over.
    private static boolean unreadable;

    private BingoSettings() {}

    /**
     * Loaded lazily once and cached; an unreadable or malformed file is logged and replaced by an
     * empty object, never thrown. A file holding valid JSON that isn't an object also lands here
     * via the RuntimeException catch. Either way the file is left as it is on disk.
     */
    private static JsonObject json() {
        if (json == null) {
            json = new JsonObject();
            try {
                if (Files.exists(FILE)) json = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                FenviVex.LOGGER.warn("Couldn't read {}: {}", FILE, e.toString());
                unreadable = true;
            }
            // The old placeholder server counts as unconfigured, not as a
            // preference.
            boolean dirty = !json.has("globalShufflerInMatches");
            // Throws if "server" holds a non-string value such as an object.
            if (json.has("server") && json.get("server").getAsString().equals(OLD_PLACEHOLDER)) {
                json.remove("server");
                dirty = true;
            }
            if (!json.has("globalShufflerInMatches")) json.addProperty("globalShufflerInMatches", false);
            // Saves only when something changed, so a normal read never rewrites the file.
            if (dirty) save();
        }
        return json;
    }

    /**
     * Failures are logged only; the in-memory value stays set, so the setting lasts for this
     * session even if not persisted, as it does while the file is unreadable.
     */
    private static void save() {
        if (unreadable) return;
        try {
            Files.writeString(FILE, GSON.toJson(json));
        } catch (IOException e) {
            FenviVex.LOGGER.warn("Couldn't save {}: {}", FILE, e.toString());
        }
    }

    public static final String GLOBAL_SHUFFLER_ID = "global-shuffler";
    /** The matchmaker server root used when none is configured. */
    public static final String DEFAULT_SERVER = "https://lobby.example";
    /** What older builds wrote into the fresh config -- never a real server. */
    private static final String OLD_PLACEHOLDER = "http://localhost:8080";

    public static String server() {
        JsonObject o = json();
        return o.has("server") ? o.get("server").getAsString().replaceAll("/+$", "") : DEFAULT_SERVER;
    }

    /** Whether the Global Shuffler mod is loaded (soft-dep). */
    public static boolean globalShufflerInstalled() {
        return FabricLoader.getInstance().isModLoaded(GLOBAL_SHUFFLER_ID);
    }

    /** Global Shuffler is opt-in: on only if installed and the toggle is set. */
    public static boolean globalShufflerInMatches() {
        // Relies on json() always having added the key, so get() never returns null here.
        return globalShufflerInstalled() && json().get("globalShufflerInMatches").getAsBoolean();
    }

    /** Saved board size (0..10, default 5). */
    public static int boardSize() {
        JsonObject o = json();
        // Out-of-range stored values are clamped rather than rejected: 42 reads as 10, -3 as 0.
        return o.has("boardSize") ? Math.max(0, Math.min(Board.MAX_SIZE, o.get("boardSize").getAsInt())) : 5;
    }

    /** Current Endless run size (1..10). */
    public static int endlessSize() {
        JsonObject o = json();
        return o.has("endlessSize") ? Math.max(Board.MIN_SIZE, Math.min(Board.MAX_SIZE,
                o.get("endlessSize").getAsInt())) : 1;
    }

    /**
     * Stores the value unclamped; endlessSize() clamps it on read.
     */
    public static void setEndlessSize(int size) {
        json().addProperty("endlessSize", size);
        save();
    }

    /** Blackout Endless vs Half. */
    public static boolean blackout() {
        JsonObject o = json();
        return o.has("endlessBlackout") && o.get("endlessBlackout").getAsBoolean();
    }

    public static void setBlackout(boolean on) {
        json().addProperty("endlessBlackout", on);
        save();
    }

    private static String endlessKey(int size, boolean blackout) {
        // Size 1 has no Half/Blackout distinction and keeps the plain key; size 3 Blackout becomes
        // "endlessBest3b", Half "endlessBest3h".
        return size == 1 ? "endlessBest" : "endlessBest" + size + (blackout ? "b" : "h");
    }

    /** Best Endless count per size and rule. */
    public static int endlessBest(int size, boolean blackout) {
        JsonObject o = json();
        String key = endlessKey(size, blackout);
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /**
     * Only a strictly higher count is written, so ties and lower results leave the file untouched.
     */
    public static void setEndlessBest(int size, boolean blackout, int done) {
        if (done > endlessBest(size, blackout)) {
            json().addProperty(endlessKey(size, blackout), done);
            save();
        }
    }

    public static void setBoardSize(int size) {
        json().addProperty("boardSize", size);
        save();
    }

    /** Match mode: "separate", otherwise "lockout". */
    public static String mode() {
        JsonObject o = json();
        // Any stored value other than "separate", or none, reads as lockout.
        return o.has("mode") && BingoSession.SEPARATE.equals(o.get("mode").getAsString())
                ? BingoSession.SEPARATE : BingoSession.LOCKOUT;
    }

    public static void setMode(String mode) {
        json().addProperty("mode", mode);
        save();
    }

    public static void setGlobalShufflerInMatches(boolean on) {
        json().addProperty("globalShufflerInMatches", on);
        save();
    }
}
