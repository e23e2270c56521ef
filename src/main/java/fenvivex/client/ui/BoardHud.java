/*
 * Draws the in-world bingo HUD each frame from the current BingoSession: the compact card, status
 * lines under it, a phase message or countdown in the upper third of the screen, and an
 * opponent-forfeit warning. extract wraps the work in Ui.safely, so a layout exception is
 * contained instead of breaking the frame. Nothing is cached between frames; every value is
 * re-read from the session and match on each call.
 */
package fenvivex.client.ui;

import fenvivex.FenviVex;
import fenvivex.client.BingoSession;
import fenvivex.match.ActiveMatch;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The compact bingo card in the top-left corner of the in-world HUD, with the score,
 * the clock and the pre-start and countdown messages.
 */
public final class BoardHud {
	public static final Identifier ID = FenviVex.id("board");

	private static final int MARGIN = 4;
	/**
	 * Translucent black (alpha 0x90) behind the text lines.
	 */
	private static final int BACKDROP = 0x90000000;

	private BoardHud() {
	}

	public static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
		// A layout fault here must not take the frame with it.
		Ui.safely("HUD", () -> extractUnsafe(g));
	}

	private static void extractUnsafe(GuiGraphicsExtractor g) {
		Minecraft mc = Minecraft.getInstance();
		BingoSession session = BingoSession.get();
		ActiveMatch match = session.match();
		// Only in the match world, and not while the full board screen is open.
		if (match == null || !session.inMatchWorld() || mc.gui.screen() instanceof BoardScreen) {
			return;
		}
		Font font = mc.font;
		ActiveMatch.Phase phase = match.phase();
		// Boards wider than 7 get 9px cells, so a 9-wide board is 81px; smaller boards get 18px
		// cells, the minimum at which BoardRenderer draws icons.
		int cell = match.size > 7 ? 9 : 18;
		int x = MARGIN;
		int y = MARGIN;
		int boardPx = match.size * cell;

		// Until the match is PLAYING, the card is drawn hidden, with every cell a "?" plate.
		BoardRenderer.drawCompact(g, font, match, x, y, cell, phase != ActiveMatch.Phase.PLAYING);

		// Status lines under the card.
		int line = y + boardPx + 3;
		// Endless shows one gold line on an 11px backdrop. Other modes get a 22px backdrop, at
		// least 96px wide, for the score line and the clock line.
		if (match.endless) {
			String time = phase == ActiveMatch.Phase.PLAYING ? BoardRenderer.clock(match.elapsedMillis()) : "0:00";
			// The score and board counter are added only when the board has more than one square.
			String text = "Endless  \u00b7  " + match.endlessDone() + " done  \u00b7  " + time
					+ (match.squares() > 1 ? "  \u00b7  " + match.score(0) + "/" + match.toWin()
							+ "  \u00b7  board " + (match.endlessBoards() + 1) : "");
			g.fill(x - 1, line - 1, x + Math.max(boardPx, font.width(text)) + 1, line + 10, BACKDROP);
			g.text(font, text, x, line, Ui.GOLD);
		} else {
			g.fill(x - 1, line - 1, x + Math.max(boardPx, 96) + 1, line + 21, BACKDROP);
		}
		if (!match.endless) {
			scoreLine(g, font, match, x, line);
		}
		if (!match.endless) {
			if (match.practice) {
				// Practice counts down and shows the full limit before play. The text turns red
				// with under 60 000 ms left.
				long left = phase == ActiveMatch.Phase.PLAYING ? match.remainingMillis() : match.timeLimitMillis;
				g.text(font, BoardRenderer.clock(left) + " left  \u00b7  "
								+ (match.blackout ? "blackout: all " : "first to ") + match.toWin(),
						x, line + 11, left < 60_000 ? 0xFFFF6B6B : Ui.MUTED);
			} else {
				String time = phase == ActiveMatch.Phase.PLAYING ? BoardRenderer.clock(match.elapsedMillis()) : "0:00";
				g.text(font, time + (match.separate ? "  \u00b7  fill all " : "  \u00b7  first to ")
						+ match.toWin(), x, line + 11, Ui.MUTED);
			}
		}

		int center = g.guiWidth() / 2;
		if (phase == ActiveMatch.Phase.WAITING) {
			g.centeredText(font, match.endless
							? "Get ready... Endless: " + (match.squares() == 1 ? "one square at a time"
									: match.blackout ? "fill the board for a new one"
									: "more than half for a new board")
							: match.practice && !match.clockReady()
							? "Checking your spawn to set the clock..."
							: match.practice
							? "Get ready... " + BoardRenderer.clock(match.timeLimitMillis) + " on the clock"
							: "Waiting for " + BoardRenderer.opponentName(match) + "'s world...",
					center, g.guiHeight() / 3, Ui.TEXT);
		} else if (phase == ActiveMatch.Phase.COUNTDOWN) {
			long left = match.goAtMillis() - System.currentTimeMillis();
			// Rounds up to whole seconds, never below 1. For example, 1500 ms left gives
			// (1500+999)/1000 = 2, and 0 or negative time gives 1.
			String n = String.valueOf(Math.max(1, (left + 999) / 1000));
			g.pose().pushMatrix();
			g.pose().translate(center, g.guiHeight() / 3f);
			g.pose().scale(4, 4);
			// At scale 4, y = -4 roughly centres the glyphs on the anchor point.
			g.centeredText(font, n, 0, -4, Ui.TEXT);
			g.pose().popMatrix();
		} else if (match.elapsedMillis() < 1500) {
			g.pose().pushMatrix();
			g.pose().translate(center, g.guiHeight() / 3f);
			g.pose().scale(4, 4);
			g.centeredText(font, "GO!", 0, -4, 0xFF55FF55);
			g.pose().popMatrix();
		}

		// A positive deadline is treated as the opponent having left. The warning sits below the
		// two status lines, with the remaining time clamped at 0.
		long deadline = session.opponentDeadline();
		if (deadline > 0 && phase == ActiveMatch.Phase.PLAYING) {
			long left = Math.max(0, deadline - System.currentTimeMillis());
			String msg = BoardRenderer.opponentName(match) + " left their world \u00b7 forfeits in "
					+ BoardRenderer.clock(left);
			g.fill(x - 1, line + 21, x + font.width(msg) + 1, line + 32, BACKDROP);
			g.text(font, msg, x, line + 22, Ui.WARN);
		}
	}

	static void scoreLine(GuiGraphicsExtractor g, Font font, ActiveMatch match, int x, int y) {
		int cx = x;
		for (int p = 0; p < match.names.length; p++) {
			// The local player always comes first; the second slot uses index 1 - me.
			int who = p == 0 ? match.me : 1 - match.me; // me first, then the opponent
			g.fill(cx, y + 1, cx + 7, y + 8, 0xFF000000 | match.colors[who]);
			String label = (who == match.me ? "You" : match.names[who])
					+ " " + match.score(who) + (match.separate ? "/" + match.toWin() : "");
			g.text(font, label, cx + 10, y, Ui.TEXT);
			// Advances past the 7px swatch and its gap (10), the label, and 10px of spacing.
			cx += 10 + font.width(label) + 10;
		}
	}
}
