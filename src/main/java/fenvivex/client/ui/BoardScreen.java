/*
 * Shows the current match's board as a full screen, reading everything from BingoSession's match
 * on each render, so the screen itself keeps only button and selection state. init lays out the
 * Draw, Forfeit and Close buttons; tick and the first Forfeit click relabel them through
 * updateButtons, and tick closes the screen once the session has no match. Each render records the
 * square under the mouse in hovered, and a click turns that into selected, which opens a card
 * drawn over everything until the next click or Escape. Forfeiting takes two clicks: the first
 * only arms confirmForfeit.
 */
package fenvivex.client.ui;

import java.util.List;

import fenvivex.client.BingoSession;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Scoring;
import fenvivex.square.Square;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** The board as a full screen: click to inspect, draw offers, forfeit. */
public final class BoardScreen extends Screen {

    /** The square card. */
    private static final int CARD_W = 236, CARD_H = 112, ART = 80;

    /**
     * Screen to return to on close; null sends the player straight back to the game.
     */
    private final @Nullable Screen parent;
    /**
     * Kept so updateButtons can relabel and enable them after init has built them.
     */
    private Button drawButton, forfeitButton;
    /**
     * Set by the first Forfeit click and never cleared while this screen lives, so the second
     * click closes the screen and forfeits.
     */
    private boolean confirmForfeit;
    /**
     * hovered is the square index under the mouse from the last render (-1 for none or while
     * revealing); hoveredBoard is the player whose board it sits on in separate mode, else -1;
     * selected is the square whose card is open, -1 when closed.
     */
    private int hovered = -1, hoveredBoard = -1, selected = -1;

    /** Without a parent: closing returns straight to the game. */
    public BoardScreen() { this(null); }

    public BoardScreen(@Nullable Screen parent) {
        super(Component.literal("Bingo board"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ActiveMatch m = BingoSession.get().match();
        int y = height - 26;
        // Opens DrawScreen with this screen as parent, so backing out of it returns here.
        drawButton = addRenderableWidget(Button.builder(Component.literal("Draw..."),
                        b -> minecraft.gui.setScreen(new DrawScreen(this)))
                .bounds(width / 2 - 154, y, 100, 20).build());
        forfeitButton = addRenderableWidget(Button.builder(Component.literal("Forfeit"), b -> {
            // The screen is closed before forfeit is called, so the player lands back in the game.
            if (confirmForfeit) { minecraft.gui.setScreen(null); BingoSession.get().forfeit(); }
            else { confirmForfeit = true; updateButtons(); }
        }).bounds(width / 2 - 50, y, 100, 20).build());
        var close = addRenderableWidget(Button.builder(
                Component.literal(parent != null ? "Back" : "Close"),
                b -> onClose()).bounds(width / 2 + 54, y, 100, 20).build());
        if (m != null && m.practice) {
            // Practice is just you on the clock: no draws, and giving up says so.
            drawButton.visible = false;
            // Re-centres the two remaining buttons: Forfeit spans width/2-102 to width/2-2 and
            // Close starts at width/2+2, leaving a 4 px gap on the centre line.
            forfeitButton.setX(width / 2 - 102);
            close.setX(width / 2 + 2);
        }
        // Sets the right labels at once instead of waiting for the first tick.
        updateButtons();
    }

    @Override
    public void tick() {
        // A vanished match closes to the game with setScreen(null), not to the parent.
        if (BingoSession.get().match() == null) { minecraft.gui.setScreen(null); return; }
        updateButtons();
    }

    private void updateButtons() {
        ActiveMatch m = BingoSession.get().match();
        if (m == null) return; // no match: nothing to update
        int offer = BingoSession.get().drawOfferBy();
        // Draws can be offered only during the PLAYING phase.
        drawButton.active = m.phase() == ActiveMatch.Phase.PLAYING;
        // offer is -1 when nobody offered, equals m.me when the offer is our own, and any other
        // value means the opponent is waiting on us, shown in gold.
        drawButton.setMessage(offer == -1 ? Component.literal("Draw...")
                : offer == m.me ? Component.literal("Draw offered...")
                : Component.literal("Draw offer!").withColor(Ui.GOLD));
        // Endless wording wins over practice, practice over the normal wording, and each has its
        // own armed variant once confirmForfeit is set.
        forfeitButton.setMessage(Component.literal(
                m.endless ? confirmForfeit ? "Really end it?" : "End run"
                : confirmForfeit ? (m.practice ? "Really give up?" : "Really forfeit?")
                : m.practice ? "Give up" : "Forfeit"));
    }

    /**
     * With a null parent this returns to the game.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    /** The game underneath keeps going. */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // While the card is open every click is consumed just to close it, so the buttons cannot
        // be pressed through it.
        if (selected >= 0) { selected = -1; return true; }   // any click closes the card
        // hovered comes from the last render, so the click opens the card for the square the
        // pointer was last drawn over.
        if (hovered >= 0) { selected = hovered; return true; }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Escape closes the card before it closes the board.
        if (selected >= 0 && key.key() == 41) { selected = -1; return true; }
        return super.keyPressed(key);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // When Ui.safely returns false, only the plain screen render runs, so the buttons still
        // draw.
        if (!Ui.safely(getClass().getSimpleName(), () -> extractBingo(g, mx, my, pt)))
            super.extractRenderState(g, mx, my, pt);
    }

    private void extractBingo(GuiGraphicsExtractor g, int mx, int my, float pt) {
        ActiveMatch m = BingoSession.get().match();
        if (m == null) { super.extractRenderState(g, mx, my, pt); return; } // match gone: the screen closes next tick
        int size = m.size;
        // Any phase other than PLAYING counts as the reveal: no hover, no card and a "Starting..."
        // subtitle.
        boolean revealing = m.phase() != ActiveMatch.Phase.PLAYING;
        int offer = BingoSession.get().drawOfferBy();

        String mode = m.endless
                ? "Endless  \u00b7  " + m.endlessDone() + " done"
                        + (size > 1 ? "  \u00b7  board " + (m.endlessBoards() + 1)
                        + "  \u00b7  " + m.score(0) + "/" + m.toWin() + (m.blackout ? " (blackout)" : "") : "")
                        + "  \u00b7  quit any time"
                : size + "\u00d7" + size + (m.practice ? " solo" : " bingo")
                        + "  \u00b7  " + Scoring.boardDifficulty(m.layout).title + " board  \u00b7  "
                        + (m.separate ? "separate: fill all " + m.toWin()
                        : m.blackout ? "blackout: all " + m.toWin() + " (x2 points)"
                        : "first to " + m.toWin())
                        + (m.daily ? "  \u00b7  daily" : m.privateMatch ? "  \u00b7  private" : "");
        // The subtitle prefers an opponent's draw offer, then the reveal, then the clock, which
        // counts down the remaining time in timed practice and counts up elapsed time otherwise.
        String sub = offer != -1 && offer != m.me ? BoardRenderer.opponentName(m) + " offers a draw"
                : revealing ? "Starting..."
                : (m.practice && !m.endless ? BoardRenderer.clock(m.remainingMillis()) + " left"
                        : BoardRenderer.clock(m.elapsedMillis())) + "  \u00b7  click a square for a closer look";
        // The warning colour is used only for an opponent's offer.
        Ui.header(g, font, width, mode, sub, offer != -1 && offer != m.me ? Ui.WARN : Ui.MUTED);

        // Endless runs have no score row; the board starts at top 49 either way.
        if (!m.endless) Ui.scores(g, font, m, width / 2, 35);
        int top = 49;

        // While the card is open the board gets no hover.
        boolean cardOpen = selected >= 0 && !revealing;
        // Passing -1,-1 puts the pointer outside the board, whose left edge and top are always
        // positive here.
        int bmx = cardOpen ? -1 : mx, bmy = cardOpen ? -1 : my;

        int boardH;
        if (m.separate) {
            // Two boards side by side: yours on the left, theirs on the right.
            top += 11;
            int half = width / 2;
            // Each half gives up 14 px and is split into size columns, capped at 120: width 480
            // and size 5 give (240 - 14) / 5 = 45 px cells.
            int cell = Math.min(120, (half - 14) / size);
            // Rows share the height left under the board minus 46 px for legend and buttons,
            // capped at 60: height 300 and top 60 give 194 / 5 = 38 px rows.
            boardH = Math.min(60, (height - top - 46) / size);
            int other = 1 - m.me;
            int[] boards = {m.me, other};
            hovered = -1;
            for (int which = 0; which < 2; which++) {
                // Your board ends 6 px left of centre and the opponent's starts 6 px right of it.
                int x = which == 0 ? half - 6 - size * cell : half + 6;
                String label = which == 0
                        ? "Your board  \u00b7  " + m.score(m.me) + "/" + m.toWin()
                        : m.names[other] + "'s board  \u00b7  " + m.score(other) + "/" + m.toWin();
                g.centeredText(font, label, x + size * cell / 2, top - 11, 0xFF000000 | m.colors[boards[which]]);
                // Your marks come from ownersSnapshot and the opponent's from theirsSnapshot.
                int[] marks = which == 0 ? m.ownersSnapshot() : m.theirsSnapshot();
                int i = BoardRenderer.draw(g, font, m, marks, x, top, cell, boardH, cell >= 40, revealing, bmx, bmy);
                // hovered was cleared before the loop, so it ends up set only if one of the two
                // boards reports a hit, along with the player index of that board.
                if (i >= 0 && !revealing) { hovered = i; hoveredBoard = boards[which]; }
            }
        } else {
            // A single board keeps 8 px margins: width 480 and size 5 give 464 / 5 = 92 px cells.
            int cell = Math.min(120, (width - 16) / size);
            boardH = Math.min(60, (height - top - 46) / size);
            int x = (width - size * cell) / 2;
            int i = BoardRenderer.draw(g, font, m, x, top, cell, boardH, true, revealing, bmx, bmy);
            hovered = revealing ? -1 : i;
            hoveredBoard = -1;
        }
        // The legend sits 4 px under the last row.
        BoardRenderer.legend(g, font, width / 2, top + size * boardH + 4, true);

        // Widgets are drawn after the board and before the card or tooltip, so the card covers
        // them.
        super.extractRenderState(g, mx, my, pt);

        // The card and the hover tooltip are exclusive: an open card replaces the tooltip.
        if (cardOpen) drawCard(g, m, selected);
        else if (hovered >= 0) BoardRenderer.tooltip(g, font, m, hovered, mx, my, hoveredBoard);
    }

    /** A square's card: picture, name, how-to, difficulty, who has it. */
    private void drawCard(GuiGraphicsExtractor g, ActiveMatch m, int i) {
        Square square = m.square(i);
        g.nextStratum();
        // Dims the whole screen behind the card.
        g.fill(0, 0, width, height, 0xA0000000);

        int cx = (width - CARD_W) / 2, cy = (height - CARD_H) / 2;
        Ui.panel(g, font, cx, cy, CARD_W, CARD_H, null);
        g.fill(cx + 1, cy + 1, cx + CARD_W - 1, cy + CARD_H - 1, 0xF0181B20);
        g.outline(cx, cy, CARD_W, CARD_H, 0x80FFFFFF);

        int px = cx + 10, py = cy + 16;
        int owner = m.owner(i);
        // The art box takes the claimer's colour with alpha forced opaque, or the board's tint
        // while the square is unclaimed.
        g.fill(px, py, px + ART, py + ART, owner == ActiveMatch.NOBODY ? BoardRenderer.tint(m, i) : 0xFF000000 | m.colors[owner]);
        // Only separate matches track whether the opponent has the square.
        boolean theirs = m.separate && m.theirs(i);
        g.outline(px, py, ART, ART, 0x40FFFFFF);
        if (BiomeArt.has(square)) {
            BiomeArt.cover(g, square, px + 1, py + 1, ART - 2, ART - 2, 0xFFFFFFFF);
        } else {
            // One turn every 8 s: 2000 ms into the cycle gives 90 degrees.
            float spin = (System.currentTimeMillis() % 8000) / 8000f * 360f;
            // Mob icons are drawn at 72 px, effects at 36 and everything else at 48, each centred
            // in the 80 px box, so a mob sits 4 px in.
            int s = square.kind() == Square.Kind.MOB ? 72
                    : square.kind() == Square.Kind.EFFECT ? 36 : 48;
            SquareIcon.draw(g, square, px + (ART - s) / 2, py + (ART - s) / 2, s, spin);
        }

        // The text column starts 100 px right of the card edge and is 128 px wide.
        int tx = px + ART + 10, tw = cx + CARD_W - 8 - tx;
        int ty = cy + 12;
        List<FormattedCharSequence> title = font.split(square.displayName(), tw);
        // The name is cut to at most two wrapped lines; the how-to text below is not limited.
        for (FormattedCharSequence line : title.subList(0, Math.min(2, title.size()))) {
            g.text(font, line, tx, ty, Ui.TEXT);
            ty += 10;
        }
        ty += 4;
        for (var line : font.split(square.howTo(m.mode(i)), tw)) { g.text(font, line, tx, ty, Ui.MUTED); ty += 10; }
        ty += 4;
        g.text(font, BoardRenderer.tierName(m.difficulty(i)), tx, ty, BoardRenderer.tierColor(m.difficulty(i)));
        ty += 12;
        // In separate mode the unclaimed wording speaks of your own board.
        if (owner != ActiveMatch.NOBODY) {
            g.fill(tx, ty, tx + 9, ty + 9, 0xFF000000 | m.colors[owner]);
            g.text(font, "Claimed by " + (owner == m.me ? "you" : m.names[owner]), tx + 12, ty + 1, Ui.TEXT);
        } else {
            g.text(font, m.separate ? "You don't have it yet" : "Not claimed yet", tx, ty + 1, Ui.FAINT);
        }
        // Separate matches add a second line for the opponent's board, based on theirs.
        if (m.separate) {
            int other = 1 - m.me;
            ty += 11;
            if (theirs) g.fill(tx, ty, tx + 9, ty + 9, 0xFF000000 | m.colors[other]);
            g.text(font, m.names[other] + (theirs ? " has it" : " doesn't have it yet"),
                    tx + (theirs ? 12 : 0), ty + 1, theirs ? Ui.TEXT : Ui.FAINT);
        }

        // Hint drawn just under the card.
        g.centeredText(font, "Click anywhere to close", width / 2, cy + CARD_H + 5, Ui.FAINT);
    }
}
