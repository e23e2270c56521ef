package fenvivex.square;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;

/** The bingo pool, parsed once from the /minecraft-bingo/pool.json resource. */
public final class Pool {
    private static final String RESOURCE = "/minecraft-bingo/pool.json";

    /**
     * Both fields are written only by load, under the class lock via squares() and hash().
     */
    private static List<Square> squares;
    private static String hash;

    private Pool() {}

    /**
     * Lazy, synchronized load; the first caller pays the parse cost.
     */
    public static synchronized List<Square> squares() {
        if (squares == null) load();
        return squares;
    }

    /** First 16 hex characters of the SHA-256 of the raw pool JSON. */
    public static synchronized String hash() {
        if (hash == null) load();
        return hash;
    }

    /**
     * Not synchronized itself, but goes through squares(); an out-of-range id throws.
     */
    public static Square get(int id) {
        return squares().get(id);
    }

    private static void load() {
        byte[] bytes;
        try (InputStream in = Pool.class.getResourceAsStream(RESOURCE)) {
            // A missing resource is fatal; there is no empty-pool fallback.
            if (in == null) throw new IllegalStateException("Missing " + RESOURCE);
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + RESOURCE, e);
        }

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // The hash is taken over the raw bytes, so any edit to the file, even whitespace,
            // changes it.
            hash = HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        List<Square> list = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("squares")) {
            JsonObject o = element.getAsJsonObject();
            // Only the exact string "shuffler" marks a mode shuffler-only; a missing mine or touch
            // tier becomes 0, meaning unavailable.
            list.add(new Square(
                    Square.Kind.valueOf(o.get("kind").getAsString().toUpperCase(Locale.ROOT)),
                    Identifier.parse(o.get("id").getAsString()),
                    o.has("potion") ? Identifier.parse(o.get("potion").getAsString()) : null,
                    o.has("icon") ? Identifier.parse(o.get("icon").getAsString()) : null,
                    o.has("variant") ? o.get("variant").getAsString() : null,
                    o.get("tier").getAsInt(),
                    o.has("mode") && o.get("mode").getAsString().equals("shuffler"),
                    o.has("mineTier") ? o.get("mineTier").getAsInt() : 0,
                    o.has("mineMode") && o.get("mineMode").getAsString().equals("shuffler"),
                    o.has("touchTier") ? o.get("touchTier").getAsInt() : 0,
                    o.has("touchMode") && o.get("touchMode").getAsString().equals("shuffler")));
        }

        // Read-only so callers can't alter the shared pool.
        squares = Collections.unmodifiableList(list);
    }
}
