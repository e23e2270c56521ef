/*
 * Shows one popup for a bingo draw offer whose wording, colours and button layout all follow a
 * three-way state read fresh from the session: no offer, an offer made by this player, or one made
 * by the opponent. init builds the two action buttons once with empty labels. updateButtons, run
 * at the end of init and again every tick, relabels, enables, moves or hides them. Button presses
 * go straight to BingoSession, and the next tick picks up the result. The screen closes itself
 * once there is no match or the match is a practice one.
 */
package fenvivex.client.ui;

import fenvivex.client.BingoSession;
import fenvivex.match.ActiveMatch;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Asking for, giving or taking back a draw. */
public final class DrawScreen extends Screen {
    /**
     * Size of the centred panel; init derives left and top from it, and the button x offsets in
     * init and updateButtons assume this width.
     */
    private static final int W = 260;
    private static final int H = 150;
    private static final int ACCEPT = 0xFF55FF55;
    private static final int DECLINE = 0xFFFF6B6B;

    /**
     * Screen to return to on close; when null, the bottom-right button reads Close and closing
     * sets no screen.
     */
    private final @Nullable Screen parent;
    private Button primary;
    private Button secondary;
    private int left;
    private int top;

    public DrawScreen(@Nullable Screen parent) {
        super(Component.literal("Draw"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        // Clamped so the panel never starts above y 38, even in short windows.
        top = Math.max(38, (height - H) / 2);
        int y = top + H - 30;
        // Both buttons start with empty labels; updateButtons fills them in before init returns.
        primary = addRenderableWidget(Button.builder(Component.empty(), b -> pressPrimary())
                .bounds(left + 10, y, 116, 20).build());
        secondary = addRenderableWidget(Button.builder(Component.empty(), b -> pressSecondary())
                .bounds(left + W - 126, y, 116, 20).build());

        // View board hands over this screen's parent, not this screen, so leaving the board goes
        // back past the draw popup.
        addRenderableWidget(Button.builder(
            Component.literal("View board"), b -> minecraft.gui.setScreen(new BoardScreen(parent))
        ).bounds(width / 2 - 154, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(
            Component.literal(parent != null ? "Back" : "Close"), b -> onClose()
        ).bounds(width / 2 + 4, height - 26, 150, 20).build());
        updateButtons();
    }

    /** Who is offering a draw right now, seen from this player's side. */
    private enum State { NONE, MINE, THEIRS }

    /**
     * drawOfferBy is -1 when nobody has offered; otherwise it is compared with match.me, so an
     * offer by player 1 reads as MINE when me is 1 and THEIRS when me is 0.
     */
    private static State state() {
        BingoSession session = BingoSession.get();
        ActiveMatch match = session.match();
        int offer = session.drawOfferBy();
        if (match == null || offer == -1) return State.NONE;
        return offer == match.me ? State.MINE : State.THEIRS;
    }

    private void pressPrimary() {
        switch (state()) {
            case NONE, THEIRS -> BingoSession.get().offerDraw();   // Offer it, or Accept theirs.
            case MINE -> BingoSession.get().declineDraw();         // Take my offer back.
        }
    }

    /**
     * Acts only in THEIRS, the one state in which updateButtons makes this button visible.
     */
    private void pressSecondary() {
        if (state() == State.THEIRS) BingoSession.get().declineDraw();
    }

    private void updateButtons() {
        ActiveMatch match = BingoSession.get().match();
        boolean playing = match != null && match.phase() == ActiveMatch.Phase.PLAYING;
        switch (state()) {
            case NONE -> {
                // Cooldown in milliseconds, shown rounded up to whole seconds: 1500 gives (1500 +
                // 999) / 1000 = 2, so the label never reads 0s while the button is still disabled.
                long wait = BingoSession.get().drawCooldownLeft();
                primary.setMessage(Component.literal(
                    wait > 0 ? "Offer again in " + ((wait + 999) / 1000) + "s" : "Offer draw"));
                // Offering needs a match in the PLAYING phase and an expired cooldown.
                primary.active = playing && wait == 0;
                // left + 72 centres the 116-wide button in the 260-wide panel, since 72 + 58 =
                // 130; in THEIRS it moves to left + 10 to sit beside Decline.
                primary.setX(left + 72);
                secondary.visible = false;
            }
            case MINE -> {
                primary.setMessage(Component.literal("Take back offer"));
                primary.active = true;
                primary.setX(left + 72);
                secondary.visible = false;
            }
            case THEIRS -> {
                primary.setMessage(Component.literal("Accept draw").withColor(ACCEPT));
                primary.active = true;
                primary.setX(left + 10);
                secondary.setMessage(Component.literal("Decline").withColor(DECLINE));
                secondary.visible = true;
            }
        }
    }

    @Override
    public void tick() {
        ActiveMatch match = BingoSession.get().match();
        // Checked each tick because the match can end while the popup is open; the screen is
        // cleared only if it is still the current one, so a screen that replaced it is left alone.
        if (match == null || match.practice) {
            if (minecraft.gui.screen() == this) minecraft.gui.setScreen(null);
            return;
        }
        // Refreshed every tick because offers, withdrawals and the cooldown change through the
        // session, not through this screen.
        updateButtons();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // When Ui.safely returns false, only the base rendering runs, so the buttons still show
        // without the draw panel.
        if (!Ui.safely(getClass().getSimpleName(), () -> extractBingo(g, mouseX, mouseY, partialTick)))
            super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void extractBingo(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ActiveMatch match = BingoSession.get().match();
        // Without a match there is nothing to describe; tick closes the screen on its next run.
        if (match == null) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }
        State state = state();
        String opponent = BoardRenderer.opponentName(match);
        Ui.header(g, font, width,
            "Draw",
            match.size + "\u00D7" + match.size + " bingo  \u00B7  first to " + match.toWin(),
            Ui.MUTED);

        // The border's strength marks the state: faint with no offer, stronger for our own, and
        // full for theirs, which also gets a second outer outline.
        int edge = switch (state) {
            case NONE -> 0x40FFFFFF;
            case MINE -> 0xC0FFE066;
            case THEIRS -> 0xFFFFE066;
        };
        g.fill(left, top, left + W, top + H, 0xC0101216);
        g.outline(left, top, W, H, edge);
        if (state == State.THEIRS) g.outline(left - 1, top - 1, W + 2, H + 2, 0x60FFE066);

        int cx = left + W / 2;
        // The question, large and with the names in it.
        String title = switch (state) {
            case NONE -> "Offer a draw?";
            case MINE -> "Draw offered";
            case THEIRS -> opponent + " offers a draw";
        };
        g.pose().pushMatrix();
        g.pose().translate(cx, top + 12);
        g.pose().scale(1.5f, 1.5f);
        g.centeredText(font, title, 0, 0, state == State.THEIRS ? Ui.GOLD : Ui.TEXT);
        g.pose().popMatrix();

        // The score being fought over, coloured like the squares.
        int me = match.me;
        // Player indices are 0 and 1, so the opponent is the other one.
        int them = 1 - me;
        String mine = String.valueOf(match.score(me));
        String theirs = String.valueOf(match.score(them));
        g.pose().pushMatrix();
        g.pose().translate(cx, top + 38);
        g.pose().scale(2.5f, 2.5f);
        int gap = 14;
        // In the 2.5× scaled space our score is right-aligned to end at -gap and theirs starts at
        // +gap, each with a small square in that player's colour on its outer side; OR-ing in
        // 0xFF000000 makes the colour fully opaque.
        g.fill(-gap - 5 - font.width(mine), 1, -gap - 1 - font.width(mine), 5, 0xFF000000 | match.colors[me]);
        g.text(font, mine, -gap - font.width(mine), 0, Ui.TEXT, false);
        g.centeredText(font, "\u2013", 0, 0, Ui.FAINT);
        g.text(font, theirs, gap, 0, Ui.TEXT, false);
        g.fill(gap + font.width(theirs) + 1, 1, gap + font.width(theirs) + 5, 5, 0xFF000000 | match.colors[them]);
        g.pose().popMatrix();
        // Unscaled labels sit under the scores, 34 pixels either side of the centre.
        g.centeredText(font, "You", cx - 34, top + 66, Ui.MUTED);
        g.centeredText(font, opponent, cx + 34, top + 66, Ui.MUTED);

        // What pressing it does
        String first = switch (state) {
            case NONE -> "If " + opponent + " accepts, the match ends as a draw.";
            case MINE -> "Waiting for " + opponent + " to answer...";
            case THEIRS -> "Accept: the match ends as a draw.";
        };
        String second = switch (state) {
            // The hint switches while the cooldown runs, in step with the disabled Offer button.
            case NONE -> BingoSession.get().drawCooldownLeft() > 0
                ? "One offer a minute: wait before offering again."
                : "Claiming a square takes the offer back.";
            case MINE -> "Claiming a square takes it back too.";
            case THEIRS -> "Decline: the race goes on.";
        };
        g.centeredText(font, first, cx, top + 84, Ui.TEXT);
        g.centeredText(font, second, cx, top + 96, Ui.FAINT);

        // Called last so the buttons are drawn over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
