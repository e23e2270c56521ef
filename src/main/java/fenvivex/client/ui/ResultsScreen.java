/*
 * Shows the outcome of the finished bingo match held by the BingoSession singleton: a headline and
 * reason line, then the final board or both boards side by side, then a rating or status line, and
 * for private matches the last chat lines with an input box. init builds three buttons whose
 * lambdas read session.result() again when clicked. tick relabels and disables those buttons on
 * every tick from the same result's flags, and extractBingo draws everything else from it. The
 * queue button and onClose both call leaveResults before the next screen opens.
 */
package fenvivex.client.ui;

import com.google.gson.JsonObject;

import java.util.List;

import fenvivex.client.BingoSession;
import fenvivex.client.BingoSettings;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Scoring;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The post-match screen: colored heading, final boards, stats, and the
 * rated-rank change. The player returns to the menus or queues straight again.
 */
public final class ResultsScreen extends Screen {

    /**
     * How many of the newest chat lines are drawn; older lines stay in result.chat but are
     * skipped.
     */
    private static final int CHAT_LINES = 4;

    private Button rematchButton;
    private Button queueButton;
    private EditBox chatBox;

    /**
     * Chat UI exists only for private matches, and a null result counts as no chat, so callers
     * never dereference a missing match.
     */
    private static boolean chat(BingoSession.Result r) {
        return r != null && r.match.privateMatch;
    }

    public ResultsScreen() {
        super(Component.literal("Match results"));
    }

    @Override
    protected void init() {
        BingoSession session = BingoSession.get();
        BingoSession.Result result = session.result();
        // All three buttons share one row 26 pixels above the bottom; the x offsets -154, -50 and
        // +54 with width 100 leave 4-pixel gaps across a 308-pixel band that the chat box reuses.
        int y = this.height - 26;
        rematchButton = this.addRenderableWidget(Button.builder(Component.literal("Rematch"),
                b -> session.rematch()).bounds(this.width / 2 - 154, y, 100, 20).build());
        queueButton = this.addRenderableWidget(Button.builder(Component.literal("Back to queue"), b -> {
            // The result is read again at click time instead of reusing the value from init,
            // because it may have changed or been cleared since then.
            BingoSession.Result r = session.result();
            // Falls back to size 5 when no result is left.
            int size = r != null ? r.match.size : 5;
            // Only public, non-practice matches put the player back in the queue; private and
            // practice results just return to the menu.
            boolean requeue = r != null && !r.match.practice && !r.match.privateMatch;
            session.leaveResults();
            if (requeue) {
                session.queue(size);
            }
            session.openMenu();
        }).bounds(this.width / 2 - 50, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Main menu"), b -> this.onClose())
                .bounds(this.width / 2 + 54, y, 100, 20).build());
        if (chat(result)) {
            chatBox = this.addRenderableWidget(new EditBox(this.font, this.width / 2 - 154, y - 24, 308, 18,
                    Component.literal("Chat")));
            chatBox.setMaxLength(200);
            // names[1 - me] picks the opponent, which assumes two players indexed 0 and 1; for
            // example me = 0 gives names[1].
            chatBox.setHint(Component.literal("Say something to " + result.match.names[1 - result.match.me]
                    + " (Enter)"));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the chat box has focus, either of these two key codes sends its text to the lobby
        // and clears it, and returning true stops the key from reaching other widgets. Text is
        // sent without an empty check.
        if (chatBox != null && chatBox.isFocused() && (event.key() == 40 || event.key() == 88)) {
            BingoSession.get().lobbyChat(chatBox.getValue());
            chatBox.setValue("");
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // The branches below are tried in order, so daily wins over practice, which wins over the
        // server-restart, opponent-left, own-request and opponent-request states.
        BingoSession.Result result = BingoSession.get().result();
        if (result == null) {
            return;
        }
        if (result.match.daily) {
            JsonObject daily = BingoSession.get().daily();
            // Tries left is attempts minus attemptsUsed from the daily JSON; 3 attempts with 1
            // used leaves 2 and shows "Try again (2)". With no daily data the count is 0 and the
            // button is disabled.
            int left = daily != null ? daily.get("attempts").getAsInt() - daily.get("attemptsUsed").getAsInt() : 0;
            rematchButton.active = left > 0;
            rematchButton.setMessage(Component.literal(left > 0 ? "Try again (" + left + ")" : "No tries left"));
            queueButton.setMessage(Component.literal("Bingo menu"));
        } else if (result.match.practice) {
            rematchButton.setMessage(Component.literal(result.match.endless ? "Play again" : "New board"));
            queueButton.setMessage(Component.literal("Bingo menu"));
        } else if (result.reason.equals("server restart")) {
            rematchButton.active = false;
            rematchButton.setMessage(Component.literal("No rematch"));
        } else if (result.opponentLeft) {
            rematchButton.active = false;
            rematchButton.setMessage(Component.literal("Opponent left"));
        } else if (result.iWantRematch) {
            rematchButton.active = false;
            rematchButton.setMessage(Component.literal("Waiting..."));
        } else if (result.opponentWantsRematch) {
            rematchButton.setMessage(Component.literal("Accept rematch"));
        }
        // Private matches show "Bingo menu" here, overriding any label set above; this matches the
        // click handler, which does not requeue them.
        if (result.match.privateMatch) {
            queueButton.setMessage(Component.literal("Bingo menu"));
        }
    }

    @Override
    public void onClose() {
        // Clears the results state before the title screen opens, the same step the queue button
        // takes.
        BingoSession.get().leaveResults();
        this.minecraft.gui.setScreen(new TitleScreen());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // When Ui.safely returns true the method stops; otherwise the plain screen render runs as
        // a fallback.
        if (Ui.safely("ResultsScreen", () -> extractBingo(g, mouseX, mouseY, partialTick))) return;
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void extractBingo(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        BingoSession.Result result = BingoSession.get().result();
        // With no result there is nothing to show, so only the widgets are drawn.
        if (result == null) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }
        ActiveMatch m = result.match;

        String headline;
        int color;
        // The first matching case wins: endless shows progress, a lost practice names the cause,
        // winner -1 means no winner, then comes the player's own win, then the opponent's.
        if (m.endless) {
            // Squares done, plus a board count only when a board has more than one square; 7 done
            // over 2 boards reads "7 squares · 2 boards".
            headline = m.endlessDone() + (m.endlessDone() == 1 ? " square" : " squares")
                    + (m.squares() > 1 ? "  \u00b7  " + m.endlessBoards()
                            + (m.endlessBoards() == 1 ? " board" : " boards") : "");
            color = Ui.GOLD;
        } else if (m.practice && result.winner == -1) {
            headline = result.reason.equals("time") ? "Out of time"
                    : result.reason.equals("deleted") ? "Solo game lost" : "You gave up";
            color = 0xFFFF6B6B;
        } else if (result.winner == -1) {
            // With no winner, cancelled or restarted matches are called off, a forfeit reads as a
            // practice end, and anything else is a draw.
            headline = result.reason.equals("cancelled") || result.reason.equals("server restart")
                    ? "Match called off"
                    : (result.reason.equals("forfeit") ? "Practice ended" : "Draw");
            color = Ui.TEXT;
        } else if (result.winner == m.me) {
            headline = m.daily ? "Daily done!" : (m.practice ? "Bingo!" : "You win!");
            color = 0xFF55FF55;
        } else {
            // winner indexes names directly, so at this point it must be a player index, not -1.
            headline = m.names[result.winner] + " wins";
            color = 0xFFFF6B6B;
        }
        // Endless shows the size, elapsed time and the saved best for this size and mode. Other
        // modes show elapsed time (against the limit in practice), board difficulty, and the
        // multipliers for blackout (not on daily) and for separate boards.
        String time = m.endless ? "Endless " + sizeLabel(m) + "  \u00b7  "
                + BoardRenderer.clock(m.elapsedMillis()) + "  \u00b7  best "
                + BingoSettings.endlessBest(m.size, m.blackout)
                : BoardRenderer.clock(m.elapsedMillis())
                + (m.practice ? " of " + BoardRenderer.clock(m.timeLimitMillis) : "")
                + "  \u00b7  " + Scoring.boardDifficulty(m.layout).title + " board"
                + (m.blackout ? "  \u00b7  blackout" + (m.daily ? "" : " (x2)") : "")
                + (m.separate ? "  \u00b7  separate (x1.5)" : "");
        Ui.header(g, font, this.width, headline, color,
                m.endless ? time : reasonText(result) + "  \u00b7  " + time, Ui.MUTED);

        if (!m.endless) {
            Ui.scores(g, font, m, this.width / 2, 35);
        }

        int n = m.size;
        // Separate mode reserves 11 more pixels for the board captions drawn at top - 11.
        int top = 49 + (m.separate ? 11 : 0);
        // True in the cases that draw a line below the board, so that cellH leaves room for it.
        boolean extraLine = result.rated || m.practice
                || (result.opponentWantsRematch && !result.iWantRematch && !result.opponentLeft)
                || m.privateMatch;
        int chatSpace = chat(result) ? 68 : 0;
        // The space left after the header, the bottom margin (50 with a status line, 36 without)
        // and the chat area is shared among n rows, capped at 52. For example, height 480, top 49,
        // an extra line, no chat and n = 5 give min(52, 381 / 5 = 76) = 52.
        int cellH = Math.min(52, (this.height - top - (extraLine ? 50 : 36) - chatSpace) / n);
        int hovered = -1;
        int hoveredBoard = -1;
        if (m.separate) {
            int half = this.width / 2;
            // Each board gets half the width minus a margin; width 640 with n = 5 gives min(120,
            // 306 / 5 = 61) = 61.
            int cellW = Math.min(120, (half - 14) / n);
            int other = 1 - m.me;
            // Board 0 is the player's own, drawn left of centre, and board 1 is the opponent's,
            // drawn right of centre, each 6 pixels from the middle.
            int[] boards = {m.me, other};
            for (int b = 0; b < 2; b++) {
                int x = b == 0 ? half - 6 - n * cellW : half + 6;
                g.centeredText(font, b == 0 ? "Your board" : m.names[other] + "'s board",
                        x + n * cellW / 2, top - 11, 0xFF000000 | m.colors[boards[b]]);
                int hover = BoardRenderer.draw(g, font, m, b == 0 ? m.ownersSnapshot() : m.theirsSnapshot(),
                        x, top, cellW, cellH, cellW >= 40, false, mouseX, mouseY);
                // The hovered board's player index is kept so the tooltip is given the right
                // board.
                if (hover >= 0) {
                    hovered = hover;
                    hoveredBoard = boards[b];
                }
            }
        } else {
            int cellW = Math.min(120, (this.width - 16) / n);
            int x = (this.width - n * cellW) / 2;
            hovered = BoardRenderer.draw(g, font, m, x, top, cellW, cellH, true, false, mouseX, mouseY);
        }

        // The status line sits 5 pixels under the last row of cells.
        int below = top + n * cellH + 5;
        if (m.daily) {
            JsonObject daily = BingoSession.get().daily();
            long best = daily != null && daily.has("best") ? daily.get("best").getAsLong() : 0;
            // The attempt number is shown as at least 1, and the best time only when it is
            // positive, so a missing best stays hidden.
            g.centeredText(font, "Daily  \u00b7  try " + Math.max(1, result.dailyAttempt) + " of 3"
                    + (best > 0 ? "  \u00b7  your best today " + BoardRenderer.clock(best) : "")
                    + "  \u00b7  unrated", this.width / 2, below, Ui.GOLD);
        } else if (result.rated) {
            int me = m.me;
            // The rating change for this player: 1200 before and 1185 after gives -15, shown as
            // "(-15)" in the loss color. Zero counts as a gain and gets a "+".
            long delta = result.ratingAfter[me] - result.ratingBefore[me];
            Ranks.Rank before = Ranks.of(result.ratingBefore[me]);
            // Comparing the rank indices before and after decides the "Rank up" or "Rank down"
            // prefix.
            Ranks.Rank after = Ranks.of(result.ratingAfter[me]);
            // Centered as one line, icon and text together.
            String change = (m.practice ? "Solo  \u00b7  " : "")
                    + (after.index() > before.index() ? "Rank up!  "
                        : after.index() < before.index() ? "Rank down  " : "")
                    + after.name() + "  \u00b7  " + Ranks.points(result.ratingAfter[me]) + " pts  ("
                    + (delta >= 0 ? "+" : "") + delta + ")" + privateNote(result);
            // The first 18 pixels hold the icon, and the text starts right after it.
            int w = 18 + font.width(change);
            int lx = (this.width - w) / 2;
            Ranks.icon(g, after, lx, below - 4);
            g.text(font, change, lx + 18, below + 1, delta >= 0 ? 0xFF55FF55 : 0xFFFF6B6B);
        } else if (m.endless) {
            g.centeredText(font, "Endless is unrated  \u00b7  the board you were on when you quit",
                    this.width / 2, below, Ui.FAINT);
        } else if (m.practice) {
            g.centeredText(font, "Not rated (not signed in to the matchmaker)", this.width / 2, below,
                    Ui.FAINT);
        } else if (result.opponentWantsRematch && !result.iWantRematch && !result.opponentLeft) {
            g.centeredText(font, m.names[1 - m.me] + " wants a rematch!", this.width / 2, below,
                    Ui.GOLD);
        }

        if (chat(result)) {
            List<String> lines = result.chat;
            // Chat lines start 90 pixels above the bottom, inside the 68 pixels reserved by
            // chatSpace, 10 pixels apart.
            int cy = this.height - 50 - 40;
            // The start index skips all but the last CHAT_LINES lines; with 6 lines, i runs from 2
            // to 5 and row from 0 to 3.
            for (int i = Math.max(0, lines.size() - CHAT_LINES), row = 0; i < lines.size(); i++, row++) {
                // Each line is cut to the 308-pixel width of the chat box.
                g.text(font, font.plainSubstrByWidth(lines.get(i), 308), this.width / 2 - 154,
                        cy + row * 10, Ui.MUTED);
            }
        }
        // Widgets draw after the boards and text, and the tooltip after the widgets so it sits on
        // top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (hovered >= 0) {
            BoardRenderer.tooltip(g, font, m, hovered, mouseX, mouseY, hoveredBoard);
        }
    }

    /**
     * The extra note on the rating line, only for private matches.
     */
    private static String privateNote(BingoSession.Result r) {
        if (!r.match.privateMatch) return "";
        // The size appears in the text; size 5 reads "both lose 5 x 5".
        if (r.winner == -1) return "  \u00b7  private draw: both lose 5 x " + r.match.size;
        if (r.winner == r.match.me && (r.reason.equals("forfeit") || r.reason.equals("disconnect"))) {
            return "  \u00b7  no points when the other player leaves";
        }
        return "";
    }

    /**
     * Maps the reason code to a sentence. Some sentences depend on whether this player won, and
     * unknown codes are shown as they are.
     */
    private static String reasonText(BingoSession.Result r) {
        return switch (r.reason) {
            case "bingo" -> r.match.daily
                    ? (r.match.blackout ? "The whole board in time" : "More than half the board in time")
                    : (r.match.practice ? "More than half the board in time" : "More than half the board");
            case "blackout" -> r.winner == r.match.me ? "You filled the whole board first"
                    : "They filled the whole board first";
            case "time" -> "The clock ran out";
            case "board full" -> "Board full, even split";
            case "forfeit" -> r.match.practice ? "Gave up" : (r.winner == r.match.me ? "Opponent forfeited"
                    : "You forfeited");
            case "deleted" -> "The solo world was deleted";
            case "disconnect" -> r.winner == r.match.me ? "Opponent didn't come back" : "You were away too long";
            case "draw agreed" -> "Both agreed to a draw";
            case "cancelled" -> "A world didn't load in time; no rating change";
            case "server restart" -> "The bingo server restarted; no rating change";
            default -> r.reason;
        };
    }

    private static String sizeLabel(ActiveMatch m) {
        // Size 4 with blackout gives "4×4 blackout"; size 1 never gets the suffix.
        return m.size + "\u00d7" + m.size + (m.blackout && m.size > 1 ? " blackout" : "");
    }
}
