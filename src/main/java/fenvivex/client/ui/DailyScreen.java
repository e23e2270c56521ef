/*
 * Shows the daily challenge from the JSON snapshot held by BingoSession, requested again on open
 * and every 200 ticks. init places two side-by-side panels, the Play and Keep my streak buttons
 * and Done; tick recomputes button state from the snapshot on every tick. Play and repair set
 * busy, start the session's async call, and on completion clear busy and store the returned string
 * as error, which replaces the header status. Rendering reads the same snapshot and shows
 * placeholders while it is missing.
 */
package fenvivex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fenvivex.client.BingoSession;
import fenvivex.square.Board;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The daily challenge: today's board and tries, the streak, and today's fastest list.
 *
 * <p>The streak status and the repair offer come from the cached daily snapshot.
 */
public final class DailyScreen extends Screen {

    /**
     * Left panel, right panel, gap between them and the shared panel height, in pixels.
     */
    private static final int LEFT_W = 200, RIGHT_W = 160, GAP = 8, PANEL_H = 176;
    private final @Nullable Screen parent;
    private Button playButton, repairButton;
    /**
     * Result of the last Play or repair request; a null result puts the normal status back in the
     * header.
     */
    private @Nullable String error;
    /**
     * Set while a request is in flight so neither Play nor repair can be pressed twice.
     */
    private boolean busy;
    private int left, top;
    private int ticks;

    public DailyScreen(@Nullable Screen parent) {
        super(Component.literal("Daily challenge"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        BingoSession session = BingoSession.get();
        // Requests a fresh snapshot; the one shown until it arrives may be stale or null.
        session.refreshDaily();
        // Centres both panels and the gap, 368 px in all: width 480 gives left 56.
        left = (width - LEFT_W - GAP - RIGHT_W) / 2;
        // Centres the panels above the Done row, but never above y 36, so the header stays clear.
        top = Math.max(36, (height - 26 - PANEL_H) / 2);
        playButton = addRenderableWidget(Button.builder(Component.literal("Play"), b -> {
            busy = true;
            session.startDaily().thenAccept(e -> { busy = false; error = e; });
        }).bounds(left + 6, top + PANEL_H - 26, LEFT_W - 12, 20).build());
        repairButton = addRenderableWidget(Button.builder(Component.literal("Keep my streak"), b -> {
            busy = true;
            session.repairStreak().thenAccept(e -> { busy = false; error = e; });
        }).bounds(left + 6, top + PANEL_H - 50, LEFT_W - 12, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 75, height - 26, 150, 20).build());
        updateButtons();
    }

    private void updateButtons() {
        BingoSession session = BingoSession.get();
        JsonObject d = session.daily();
        // Tries left are attempts minus attemptsUsed, and 0 with no snapshot.
        int tries = d == null ? 0 : d.get("attempts").getAsInt() - d.get("attemptsUsed").getAsInt();
        // Play needs a snapshot, a try left, no request in flight, no running match and no queue
        // entry.
        playButton.active = d != null && tries > 0 && !busy && session.match() == null && !session.queued();
        playButton.setMessage(Component.literal(d == null ? "Play"
                : tries <= 0 ? "No tries left today"
                : "Play (try " + (d.get("attemptsUsed").getAsInt() + 1) + " of " + 3 + ")"));
        // The repair offer exists only when the snapshot carries a repair array.
        boolean showRepair = d != null && d.has("repair");
        repairButton.visible = showRepair;
        repairButton.active = !busy;
        if (showRepair) {
            StringBuilder cost = new StringBuilder();
            // Each entry adds a clause such as "40 pts from your solo 3×3" for size 3 and points
            // 40, joined with commas.
            for (JsonElement e : d.getAsJsonArray("repair")) {
                JsonObject b = e.getAsJsonObject();
                int n = b.get("size").getAsInt();
                cost.append(cost.isEmpty() ? "" : ", ").append(b.get("points").getAsInt())
                        .append(" pts from your solo ").append(n).append("\u00d7").append(n);
            }
            repairButton.setTooltip(Tooltip.create(Component.literal(
                    "You missed " + d.get("missedDays").getAsInt() + " day(s). Pay " + cost
                            + " to keep your " + d.get("streak").getAsInt() + "-day streak."
                            + " Playing without paying starts a new streak.")));
        }
    }

    @Override
    public void tick() {
        // 200 ticks is ten seconds at the game's 20 ticks per second.
        if (++ticks % 200 == 0) BingoSession.get().refreshDaily();
        updateButtons();
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (!Ui.safely(getClass().getSimpleName(), () -> extractBingo(g, mx, my, pt)))
            super.extractRenderState(g, mx, my, pt);
    }

    private void extractBingo(GuiGraphicsExtractor g, int mx, int my, float pt) {
        BingoSession session = BingoSession.get();
        JsonObject d = session.daily();
        String status;
        // Status falls back from not logged in, to no snapshot yet, to the countdown.
        if (!session.matchmaker.loggedIn()) {
            status = "Connecting to the bingo server...";
        } else if (d == null) {
            status = "...";
        } else {
            // nextAt is converted to the local clock through toLocal and clamped at zero so the
            // countdown never goes negative.
            long ms = Math.max(0, session.matchmaker.toLocal(d.get("nextAt").getAsLong()) - System.currentTimeMillis());
            status = "New daily in " + BoardRenderer.clock(ms) + " (midnight UTC)";
        }
        Ui.header(g, font, width, "Daily challenge", error != null ? error : status,
                error != null ? Ui.ERROR : Ui.MUTED);

        Ui.panel(g, font, left, top, LEFT_W, PANEL_H, "Today");
        int rx = left + LEFT_W + GAP;
        Ui.panel(g, font, rx, top, RIGHT_W, PANEL_H, "Today's fastest");
        if (d != null) {
            int lx = left + 6, ly = top + 20;
            int size = d.get("size").getAsInt();
            boolean blackout = d.get("blackout").getAsBoolean();
            // Blackout needs every square, 25 on a 5×5; otherwise the target comes from
            // Board.toWin.
            g.text(font, size + "\u00d7" + size + "  \u00b7  "
                    + (blackout ? "Blackout: all " + (size * size) : "First to " + Board.toWin(size)),
                    lx, ly, Ui.TEXT);
            g.text(font, "Same world and board for everyone", lx, ly + 11, Ui.FAINT);
            g.text(font, "Solo clock  \u00b7  unrated  \u00b7  " + 3 + " tries", lx, ly + 21, Ui.FAINT);
            // A best above zero means a finished time exists, shown in green.
            long best = d.get("best").getAsLong();
            g.text(font, "Tries used: " + d.get("attemptsUsed").getAsInt() + " of " + 3
                            + (best > 0 ? "  \u00b7  best " + BoardRenderer.clock(best) : ""),
                    lx, ly + 35, best > 0 ? 0xFF55FF55 : Ui.MUTED);
            int streak = d.get("streak").getAsInt();
            int sy = ly + 52;
            if (streak > 0) {
                Streaks.icon(g, streak, lx, sy);
                // A pending repair turns the streak line to the warning colour.
                g.text(font, streak + "-day streak" + (d.has("repair") ? " (missed days!)" : ""),
                        lx + 20, sy + 1, d.has("repair") ? Ui.WARN : Ui.GOLD);
                // Counts down to the next multiple-of-seven streak: streak 1 gives 7, streak 7
                // gives 1, streak 8 gives 7 again.
                int toBadge = 7 - (streak - 1) % 7;
                boolean maxed = (streak - 1) / 7 >= 106;
                g.text(font, maxed ? "Final badge reached!"
                                : "New badge in " + toBadge + (toBadge == 1 ? " day" : " days"),
                        lx + 20, sy + 10, Ui.FAINT);
            } else {
                g.text(font, "No streak yet: play today to start one",
                        lx, sy + 4, Ui.FAINT);
            }
            g.text(font, "Best streak: " + d.get("bestStreak").getAsInt()
                            + (d.get("playedToday").getAsBoolean() ? "  \u00b7  played today" : ""),
                    lx, sy + 24, Ui.FAINT);

            int row = 0;
            // Rows are 15 px apart from top + 18, one per entry in the list.
            for (JsonElement e : d.getAsJsonArray("top")) {
                JsonObject p = e.getAsJsonObject();
                int y = top + 18 + row * 15;
                String name = p.get("name").getAsString();
                String time = BoardRenderer.clock(p.get("millis").getAsLong());
                int rowStreak = p.get("streak").getAsInt();
                g.text(font, (row + 1) + ".", rx + 5, y + 4, Ui.FAINT);
                // Name space is the panel width minus 40, the time's width and 17 more for a
                // streak icon: a 30 px time leaves 90 px, or 73 with an icon.
                String shown = font.plainSubstrByWidth(name, RIGHT_W - 40 - font.width(time) - (rowStreak > 0 ? 17 : 0));
                // The player's own entry is found by matching the matchmaker's name and drawn in
                // gold.
                g.text(font, shown, rx + 20, y + 4,
                        name.equals(session.matchmaker.name()) ? Ui.GOLD : 0xFFE8E8E8);
                if (rowStreak > 0) Streaks.icon(g, rowStreak, rx + 21 + font.width(shown), y);
                g.text(font, time, rx + RIGHT_W - 6 - font.width(time), y + 4, Ui.GOLD);
                row++;
            }
            // An empty list gets a placeholder line.
            if (row == 0)
                g.text(font, "Nobody has finished it yet", rx + 6, top + 22, Ui.FAINT);
        }

        // Widgets are drawn last, over the panels.
        super.extractRenderState(g, mx, my, pt);
    }
}
