/*
 * Shows the player's bingo stats, which come from the server through the session. Each init asks
 * the session for fresh numbers, and each draw reads the session's stats JSON to fill a games
 * table for the selected board size and a daily-challenge panel. The selected size is the one
 * piece of state the parts share: a size button sets it, tick disables that size's button, and
 * drawing uses it to pick the table rows. Until the stats arrive they are null, so the table shows
 * "..." and the daily panel stays empty.
 */
package fenvivex.client.ui;

import com.google.gson.JsonObject;

import fenvivex.client.BingoSession;
import fenvivex.client.BingoSettings;
import fenvivex.square.Board;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Your bingo history: record per board size and game mode, your best daily-challenge time, and your current and best
 * streak. Opens with your current board size; the size buttons switch to any other size.
 *
 * <p>The numbers live on the server; opening the screen asks {@link BingoSession#refreshStats()} for fresh ones.
 */
public final class StatsScreen extends Screen {
    private static final int W = 390;
    /**
     * Each entry pairs the key prefix used in the stats "games" object with the label shown in the
     * first column.
     */
    private static final String[][] MODES = {{"lockout", "Lockout"}, {"separate", "Separate"}, {"solo", "Solo"}};

    private final @Nullable Screen parent;
    /**
     * Indexed by size minus one. Init fills the slots from MIN_SIZE to MAX_SIZE, and tick reads
     * that same range.
     */
    private final Button[] sizeButtons = new Button[Board.MAX_SIZE];
    private int size;
    private int left;
    private int top;

    public StatsScreen(final @Nullable Screen parent) {
        super(Component.literal("Stats"));
        this.parent = parent;
        final int menu = BingoSettings.boardSize();
        // The endless setting is not a board size, so the screen opens on 5×5 instead. Any other
        // setting opens on that size.
        this.size = menu == BingoSession.ENDLESS ? 5 : menu;
    }

    @Override
    protected void init() {
        // The request is sent on init, so the first frames may still draw with stats() returning
        // null.
        BingoSession.get().refreshStats();
        this.left = (this.width - StatsScreen.W) / 2;
        this.top = 38;
        final int bw = 36;
        // Buttons step 39 px apart (bw plus a 3 px gap), so the 3×3 button sits at left+78.
        for (int s = Board.MIN_SIZE; s <= Board.MAX_SIZE; s++) {
            // The lambda captures this per-iteration copy, because it cannot capture the changing
            // loop variable s.
            final int size = s;
            this.sizeButtons[s - 1] = this.addRenderableWidget(Button.builder(
                    Component.literal(s + "×" + s),
                    b -> this.size = size).bounds(this.left + (s - 1) * (bw + 3), this.top, bw, 18).build());
        }
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());
    }

    @Override
    public void tick() {
        for (int s = Board.MIN_SIZE; s <= Board.MAX_SIZE; s++) {
            // Only the shown size's button is disabled. After a click changes size, the next tick
            // moves the disabled state to the new button.
            this.sizeButtons[s - 1].active = s != this.size;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, which may be null.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // If the stats drawing throws, only the standard widgets are drawn. Ui.safely logs each
        // distinct failure once.
        if (!Ui.safely(this.getClass().getSimpleName(), () -> StatsScreen.this.extractBingo(g, mouseX, mouseY, partialTick))) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    /** The stats content, followed by the regular screen widgets. */
    private void extractBingo(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        final BingoSession session = BingoSession.get();
        final JsonObject stats = session.stats();
        Ui.header(g, this.font, this.width, "Stats",
                session.matchmaker.loggedIn() ? session.matchmaker.name() + "  ·  " + this.size + "×" + this.size : "Connecting to the bingo server...", Ui.MUTED);

        // Games grid for the selected size.
        int y = this.top + 24;
        Ui.panel(g, this.font, this.left, y, StatsScreen.W, 72, "Games  ·  " + this.size + "×" + this.size);
        // These x positions line up with heads index by index.
        final int[] cols = {this.left + 8, this.left + 84, this.left + 126, this.left + 168, this.left + 216, this.left + 266, this.left + 326};
        final String[] heads = {"Mode", "Won", "Lost", "Drawn", "Win %", "Fastest", "Average"};
        for (int i = 0; i < heads.length; i++) {
            g.text(this.font, heads[i], cols[i], y + 20, Ui.FAINT);
        }
        final JsonObject games = stats != null ? stats.getAsJsonObject("games") : null;
        for (int r = 0; r < MODES.length; r++) {
            final int ry = y + 32 + r * 12;
            // Rows are keyed "mode:size", so the 4×4 lockout row is "lockout:4".
            final JsonObject row = games != null && games.has(MODES[r][0] + ":" + this.size)
                    ? games.getAsJsonObject(MODES[r][0] + ":" + this.size) : null;
            g.text(this.font, MODES[r][1], cols[0], ry, Ui.TEXT);
            if (row == null) {
                // Null stats means the numbers have not arrived yet. Once they are loaded, a
                // missing key means no games in that mode and size.
                g.text(this.font, stats == null ? "..." : "No games yet", cols[1], ry, Ui.FAINT);
                continue;
            }
            final int wins = row.get("wins").getAsInt();
            final int losses = row.get("losses").getAsInt();
            final int draws = row.get("draws").getAsInt();
            final long fastest = row.get("fastest").getAsLong();
            final long average = row.get("average").getAsLong();
            final int total = wins + losses + draws;
            g.text(this.font, String.valueOf(wins), cols[1], ry, 0xFF55FF55);
            g.text(this.font, String.valueOf(losses), cols[2], ry, 0xFFFF6B6B);
            // Solo games have no draws, so that column shows a dash.
            g.text(this.font, MODES[r][0].equals("solo") ? "-" : String.valueOf(draws), cols[3], ry, Ui.MUTED);
            // For example, 3 wins, 1 loss and 0 draws gives round(75.0), shown as 75%. A total of
            // zero shows "-" so there is no division by zero.
            g.text(this.font, total > 0 ? Math.round(100.0 * wins / total) + "%" : "-", cols[4], ry, Ui.TEXT);
            // Times of zero or less mean none are recorded, so a dash is shown.
            g.text(this.font, fastest > 0 ? BoardRenderer.clock(fastest) : "-", cols[5], ry, Ui.GOLD);
            g.text(this.font, average > 0 ? BoardRenderer.clock(average) : "-", cols[6], ry, Ui.MUTED);
        }
        y += 80;

        // Daily challenge.
        Ui.panel(g, this.font, this.left, y, StatsScreen.W, 52, "Daily challenge");
        if (stats != null) {
            final int streak = stats.get("streak").getAsInt();
            int x = this.left + 8;
            // The 16 px icon appears only for a live streak and pushes the text 20 px right. A
            // zero streak leaves the text at the panel edge.
            if (streak > 0) {
                Streaks.icon(g, streak, x, y + 18);
                x += 20;
            }
            g.text(this.font, "Streak: " + streak + (streak == 1 ? " day" : " days") + "   ·   Best streak: " + stats.get("bestStreak").getAsInt(),
                    x, y + 22, Ui.GOLD);
            final long best = stats.get("bestDaily").getAsLong();
            g.text(this.font, "Best daily time: " + (best > 0 ? BoardRenderer.clock(best) : "none yet"), this.left + 8, y + 36, Ui.MUTED);
        }
        g.centeredText(this.font, "Times count games played to the end (not forfeits). Counted from version 1.8 on.",
                this.width / 2, y + 60, Ui.FAINT);

        // The widgets are drawn last so they sit on top of the panels.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
