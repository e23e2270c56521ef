package fenvivex.client.ui;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fenvivex.FenviVex;
import fenvivex.match.ActiveMatch;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Small drawing helpers shared by all the lobby screens, plus a safety net for drawing code that calls the game. */
public final class Ui {
    /** The mod's logo mark, centered in the header. */
    static final Identifier SYMBOL = FenviVex.id("bingo_button");

    static final int HEADER_HEIGHT = 30;
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFFBFC5CE;
    static final int FAINT = 0xFF8A9099;
    static final int GOLD = 0xFFFFE066;
    static final int WARN = 0xFFFFC14D;
    static final int ERROR = 0xFFFF7070;
    private static final int BAR = 0xA0000000;
    private static final int PANEL = 0x80000000;
    private static final int EDGE = 0x40FFFFFF;

    private Ui() {
    }

    /**
     * The screen banner: a thin translucent bar with the logo and title, and an optional subtitle.
     */
    static void header(final GuiGraphicsExtractor g, final Font font, final int width, final String title, final String subtitle, final int subtitleColor) {
        Ui.header(g, font, width, title, Ui.TEXT, subtitle, subtitleColor);
    }

    static void header(final GuiGraphicsExtractor g, final Font font, final int width, final String title, final int titleColor, final String subtitle, final int subtitleColor) {
        g.fill(0, 0, width, Ui.HEADER_HEIGHT, Ui.BAR);
        g.fill(0, Ui.HEADER_HEIGHT, width, Ui.HEADER_HEIGHT + 1, Ui.EDGE);
        // Logo mark + title, the pair centered as one unit.
        final int titleWidth = 19 + font.width(title);
        final int x = (width - titleWidth) / 2;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Ui.SYMBOL, x, 3, 15, 15);
        g.text(font, title, x + 19, 7, titleColor);
        if (subtitle != null && !subtitle.isEmpty()) {
            // In the band's lower half, below the title.
            g.centeredText(font, subtitle, width / 2, 20, subtitleColor);
        }
    }

    /**
     * The running score: one color chip per player, their name, and the points (with the target beside it in a
     * separate match), plus the streak icon for anyone on a streak. Your side always reads first, whatever the color
     * you were assigned. Centered on {@code cx}.
     */
    static void scores(final GuiGraphicsExtractor g, final Font font, final ActiveMatch match, final int cx, final int y) {
        int total = 0;
        final String[] labels = new String[match.names.length];
        for (int p = 0; p < labels.length; p++) {
            // Slot 0 is always the local player; slot 1 is 1 - me, which holds only for two
            // players.
            final int who = p == 0 ? match.me : 1 - match.me;
            labels[p] = (who == match.me ? "You" : match.names[who]) + "  " + match.score(who)
                    + (match.separate ? "/" + match.toWin() : "");
            // Widths are summed first to centre the row; each term must match the x advances in
            // the drawing loop below.
            total += 12 + font.width(labels[p]) + (p > 0 ? 16 : 0) + (match.streaks[who] > 0 ? 18 : 0);
        }
        int x = cx - total / 2;
        for (int p = 0; p < labels.length; p++) {
            final int who = p == 0 ? match.me : 1 - match.me;
            if (p > 0) {
                x += 16;
            }
            // Player colours are stored without alpha; fully opaque alpha is forced here.
            g.fill(x, y, x + 9, y + 9, 0xFF000000 | match.colors[who]);
            g.outline(x, y, 9, 9, Ui.EDGE);
            g.text(font, labels[p], x + 12, y + 1, Ui.TEXT);
            x += 12 + font.width(labels[p]);
            if (match.streaks[who] > 0) {
                // The streak icon after the label, raised a touch.
                Streaks.icon(g, match.streaks[who], x + 2, y - 4);
                x += 18;
            }
        }
    }

    /** Error keys we have already reported. One line per distinct failure (they would repeat every frame otherwise). */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Runs drawing code that calls into the game (icons, player heads, boards) and reports failures.
     *
     * <p>A failure is caught and logged once, and only the failed drawing is skipped.
     *
     * @return whether the draw succeeded
     */
    public static boolean safely(final String where, final Runnable draw) {
        try {
            draw.run();
            return true;
        } catch (RuntimeException e) {
            // The key holds the exception's text, so a failure in the same place with a different
            // message is logged again.
            if (Ui.REPORTED.add(where + ":" + e)) {
                FenviVex.LOGGER.error("Bingo: drawing {} failed (skipped, the game keeps running)", where, e);
            }
            return false;
        }
    }

    static void panel(final GuiGraphicsExtractor g, final Font font, final int x, final int y, final int w, final int h, final String heading) {
        g.fill(x, y, x + w, y + h, Ui.PANEL);
        g.outline(x, y, w, h, Ui.EDGE);
        if (heading != null) {
            g.text(font, heading, x + 6, y + 6, Ui.GOLD);
        }
    }
}
