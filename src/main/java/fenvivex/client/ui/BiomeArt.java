package fenvivex.client.ui;

import java.util.HashMap;
import java.util.Map;

import fenvivex.FenviVex;
import fenvivex.square.Square;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The landscapes drawn behind biome squares.
 *
 * <p>The art is 256x144 PNGs in {@code textures/gui/biomes/<biome>.png}. A biome with no
 * PNG has no landscape.
 */
final class BiomeArt {
    /** Size of the source PNG, in pixels. */
    static final int WIDTH = 256;
    static final int HEIGHT = 144;

    /** Whether each texture exists, cached so the resource manager is asked only once per
     *  texture. Never cleared. */
    private static final Map<Identifier, Boolean> PRESENT = new HashMap<>();

    private BiomeArt() {}

    static Identifier texture(Square square) {
        return FenviVex.id("textures/gui/biomes/" + square.id().getPath() + ".png");
    }

    /** Whether this square has a landscape to draw. */
    static boolean has(Square square) {
        if (square.kind() != Square.Kind.BIOME) return false;
        // The lookup runs once per texture; the result, found or not, is kept from then on.
        return PRESENT.computeIfAbsent(texture(square),
                id -> Minecraft.getInstance().getResourceManager().getResource(id).isPresent());
    }

    /**
     * Fill {@code w} x {@code h} at (x, y) with the image, scaled to cover the area and
     * cropped around its center rather than stretched.
     */
    static void cover(GuiGraphicsExtractor g, Square square, int x, int y, int w, int h, int color) {
        // The larger ratio makes the image cover both sides; e.g. 128x128 gives scale max(0.5,
        // 0.889) = 0.889.
        double scale = Math.max(w / 256.0, h / 144.0);
        // Source region in texture pixels; for 128x128 that is round(144) x round(144), so 144x144
        // cut from the 256-wide image.
        int srcW = Math.min(WIDTH, (int) Math.round(w / scale));
        int srcH = Math.min(HEIGHT, (int) Math.round(h / scale));
        // Centers the crop: (256 - 144) / 2 = 56 px trimmed from each side, none from top and
        // bottom.
        int u = (WIDTH - srcW) / 2;
        int v = (HEIGHT - srcH) / 2;
        g.blit(RenderPipelines.GUI_TEXTURED, texture(square), x, y,
                u, v, w, h, srcW, srcH, WIDTH, HEIGHT, color);
    }
}
