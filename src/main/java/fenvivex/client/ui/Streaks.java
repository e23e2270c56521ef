package fenvivex.client.ui;

import java.util.Locale;

import fenvivex.FenviVex;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Daily-challenge streak icons. The design changes every week you keep your streak alive; it is a pure function of
 * the streak number, so every client can render any streak's icon.
 */
public final class Streaks {
    /** Number of distinct weekly designs; streaks beyond the last one keep its design. */
    public static final int DESIGNS = 107;

    private Streaks() {
    }

    /**
     * The icon sprite for a streak of the given length. A new design every seven days, up to the last design.
     */
    public static Identifier sprite(final int days) {
        // Days 1 to 7 map to design 0, days 8 to 14 to design 1; zero or negative days also give
        // 0, and long streaks stop at design 106.
        final int week = Math.min(Streaks.DESIGNS - 1, Math.max(0, (days - 1) / 7));
        // Three-digit zero-padded sprite names, for example "streak/s012".
        return FenviVex.id(String.format(Locale.ROOT, "streak/s%03d", week));
    }

    /** Draws the icon for a streak at (x, y), 16 pixels, no number next to it. */
    public static void icon(final GuiGraphicsExtractor g, final int days, final int x, final int y) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Streaks.sprite(days), x, y, 16, 16);
    }

    /**
     * Draws "icon N" at (x, y) and returns the width it took, so callers can lay things out around it. Returns 0 and
     * draws nothing for a streak of zero or less.
     */
    public static int badge(final GuiGraphicsExtractor g, final Font font, final int days, final int x, final int y) {
        if (days <= 0) {
            return 0;
        }
        Streaks.icon(g, days, x, y);
        final String n = String.valueOf(days);
        g.text(font, n, x + 17, y + 4, Ui.GOLD);
        // 16 pixels of icon plus a 1-pixel gap before the number; width must stay in step with
        // this.
        return 17 + font.width(n);
    }

    /** The width {@link #badge} takes for this streak, without drawing anything. */
    public static int width(final Font font, final int days) {
        return days <= 0 ? 0 : 17 + font.width(String.valueOf(days));
    }
}
