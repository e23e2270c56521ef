/*
 * Announces a claimed square in an advancement-style toast: show builds the toast and queues it
 * with the game's toast manager. The constructor resolves the square and fixes the score text
 * once, so later claims do not change a toast already queued. The manager polls update, which
 * hides the toast after four seconds scaled by the player's notification time setting, and calls
 * extractRenderState, which draws through Ui.safely.
 */
package fenvivex.client.ui;

import fenvivex.match.ActiveMatch;
import fenvivex.square.Square;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * A claimed square in an advancement-style toast: the square's picture, then who has how many.
 */
public final class ClaimToast implements Toast {

    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/advancement");
    private static final long DISPLAY_MILLIS = 4000;

    private final ActiveMatch match;
    private final Square square;
    private final int by;
    private final int score;
    private Toast.Visibility visibility = Toast.Visibility.SHOW;

    private ClaimToast(ActiveMatch match, int square, int by) {
        this.match = match;
        this.square = match.square(square);
        this.by = by;
        // Endless toasts number the claim: with 4 squares already done this shows "#5"; other
        // modes show the claimer's score.
        this.score = match.endless ? match.endlessDone() + 1 : match.score(by);
    }

    /** Queues a toast for square {@code square} claimed by player {@code by}. */
    public static void show(ActiveMatch match, int square, int by) {
        Minecraft.getInstance().gui.toastManager().addToast(new ClaimToast(match, square, by));
    }

    @Override public int width() { return 220; }

    @Override public Toast.Visibility getWantedVisibility() { return visibility; }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        // With a multiplier of 1.5 the toast hides once it has been fully visible for 6000 ms.
        visibility = fullyVisibleForMs >= DISPLAY_MILLIS * manager.getNotificationDisplayTimeMultiplier()
                ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs) {
        Ui.safely("claim toast", () -> render(g, font));
    }

    private void render(GuiGraphicsExtractor g, Font font) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, width(), height());
        // Thin bar on the left edge in the claimer's colour, alpha forced opaque.
        g.fill(3, 3, 6, height() - 3, 0xFF000000 | match.colors[by]);
        if (BiomeArt.has(square)) {
            BiomeArt.cover(g, square, 8, 7, 18, 18, 0xFFFFFFFF);
            g.outline(8, 7, 18, 18, 0x80FFFFFF);
        } else {
            SquareIcon.draw(g, square, 9, 8, 16);
        }
        String who = by == match.me ? "You claimed" : match.names[by] + " claimed";
        g.text(font, match.endless ? "Got it! (#" + score + ")"
                : who + " (" + score + "/" + match.toWin() + ")", 30, 7, Ui.GOLD, false);
        String name = square.displayName().getString();
        // The name is trimmed to the 186 px left of the text column.
        g.text(font, font.plainSubstrByWidth(name, width() - 34), 30, 18, Ui.TEXT, false);
    }
}
