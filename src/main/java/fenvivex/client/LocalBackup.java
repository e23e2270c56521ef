package fenvivex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import fenvivex.FenviVex;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * A local copy of the ratings backup the server sends, one file per player in the game dir.
 * Never overwrites a copy that holds more games.
 */
public final class LocalBackup {
    private LocalBackup() {
    }

    // A .cache folder in the game dir, also marked hidden on DOS-style file systems.
    private static Path dir() {
        // The .cache folder is this one's parent; save marks it hidden.
        return FabricLoader.getInstance().getGameDir().resolve(".cache").resolve("mcb");
    }

    private static Path file(String uuid) {
        // Only hex digits and dashes are kept, so the name holds no separators or dots.
        return dir().resolve(uuid.replaceAll("[^0-9a-fA-F-]", "") + ".dat");
    }

    /** Keep whatever copy the server shipped, if it's at least as complete as the one on disk. */
    public static void save(JsonObject me) {
        // Nothing to keep without both a backup and a uuid.
        if (!me.has("backup") || !me.has("uuid")) {
            return;
        }
        try {
            Path cache = dir().getParent();
            // The folders must exist before the hidden flag can be set; where DOS attributes
            // aren't supported the call fails and is ignored.
            Files.createDirectories(dir());
            try {
                Files.setAttribute(cache, "dos:hidden", true);
            } catch (Exception ignored) {
            }

            JsonObject copy = me.getAsJsonObject("backup");
            JsonObject old = load(me.get("uuid").getAsString());
            // An equal count overwrites; a file on disk that can't be read or counted counts as
            // nothing, so any backup replaces it.
            if (old == null || gamesIn(old) <= gamesIn(copy)) {
                Files.writeString(file(me.get("uuid").getAsString()), copy.toString());
            }
        } catch (Exception e) {
            // Failures are only logged at debug level; save never throws an Exception.
            FenviVex.LOGGER.debug("Couldn't save the ratings backup: {}", e.toString());
        }
    }

    public static @Nullable JsonObject load(String uuid) {
        try {
            Path f = file(uuid);
            // Null when the file is missing, unreadable or not a JSON object.
            return Files.exists(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** How much a backup holds: wins, losses and draws over its "sizes" and "solo" stats; 0 if unreadable. */
    static int gamesIn(JsonObject copy) {
        // "data" is Base64 of a UTF-8 JSON body; a missing field or bad encoding ends in 0.
        try {
            JsonObject body = JsonParser.parseString(new String(
                    Base64.getDecoder().decode(copy.get("data").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
            int n = 0;
            for (String mode : new String[]{"sizes", "solo"}) {
                if (body.has(mode)) {
                    for (Map.Entry<String, JsonElement> e : body.getAsJsonObject(mode).entrySet()) {
                        JsonObject st = e.getValue().getAsJsonObject();
                        n += st.get("wins").getAsInt() + st.get("losses").getAsInt() + st.get("draws").getAsInt();
                    }
                }
            }
            return n;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The same count over the player's "ratings" and "solo" stats. */
    public static int games(JsonObject me) {
        // Every entry must hold wins, losses and draws; unlike gamesIn, nothing is caught here.
        int n = 0;
        for (String mode : new String[]{"ratings", "solo"}) {
            if (me.has(mode)) {
                for (Map.Entry<String, JsonElement> e : me.getAsJsonObject(mode).entrySet()) {
                    JsonObject st = e.getValue().getAsJsonObject();
                    n += st.get("wins").getAsInt() + st.get("losses").getAsInt() + st.get("draws").getAsInt();
                }
            }
        }
        return n;
    }
}
