/*
 * Loads the rank ladder once from a bundled JSON resource and maps a points total to its rank.
 * all() parses the "ranks" array into Rank records numbered by position and caches them. If
 * reading or parsing fails, it logs the error and falls back to a single "Unranked" rank at 0
 * points. of() binary-searches that list, so the JSON entries must be in ascending order of min.
 */
package fenvivex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fenvivex.FenviVex;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The rank ladder: the points needed to reach each rank.
 *
 * The thresholds and names live in {@code ranks.json}.
 */
public final class Ranks {
    public record Rank(int index, long min, String name) {
        // Sprites are numbered by the rank's position in the ladder.
        public Identifier sprite() {
            // Index 7 gives "rank/r007"; zero-padding to three digits keeps sprite names uniform
            // up to index 999.
            return FenviVex.id(String.format(Locale.ROOT, "rank/r%03d", this.index));
        }
    }

    private static List<Rank> ranks;

    private Ranks() {
    }

    /**
     * Synchronized so concurrent first calls load once; later calls return the cached immutable
     * list.
     */
    public static synchronized List<Rank> all() {
        if (ranks == null) {
            List<Rank> list = new ArrayList<>();
            try (InputStream input = Ranks.class.getResourceAsStream("/assets/minecraft-bingo/ranks.json")) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("ranks")) {
                    JsonObject obj = e.getAsJsonObject();
                    // The index is the list size before adding, so it matches the entry's position
                    // in the file.
                    list.add(new Rank(list.size(), obj.get("min").getAsLong(), obj.get("name").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                FenviVex.LOGGER.warn("Couldn't load ranks: {}", e.toString());
                list.add(new Rank(0, 0L, "Unranked"));
            }
            ranks = List.copyOf(list);
        }
        return ranks;
    }

    /** The rank a score has earned: the highest whose threshold it reaches. */
    public static Rank of(long points) {
        List<Rank> list = all();
        int lo = 0;
        int hi = list.size() - 1;
        while (lo < hi) {
            // mid rounds up so that lo = mid always makes progress. Example with mins 0, 100 and
            // 500 and 250 points: mid 1 (100 ≤ 250) sets lo to 1, then mid 2 (500 > 250) sets hi
            // to 1, giving the 100 rank. A score below every threshold still gets rank 0.
            int mid = (lo + hi + 1) >>> 1;
            if (list.get(mid).min() <= points) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return list.get(lo);
    }

    public static void icon(GuiGraphicsExtractor graphics, Rank rank, int x, int y) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, rank.sprite(), x, y, 16, 16);
    }

    public static String points(long points) {
        // Locale.ROOT groups digits with commas whatever the player's locale, so 1234567 becomes
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", points);
    }
}
