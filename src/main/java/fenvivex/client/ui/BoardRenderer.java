package fenvivex.client.ui;

import java.util.ArrayList;
import java.util.List;

import fenvivex.match.ActiveMatch;
import fenvivex.square.Difficulty;
import fenvivex.square.Square;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Paints the board. Used both full-size with names and as the compact in-world HUD
 * card, so the two look like the same board.
 */
public final class BoardRenderer {
	private static final int GRID = 0xFF2A2F38;

	/** Plate color for every square while the board is hidden; each reads "?". */
	private static final int HIDDEN = 0xFF1A1D22;

	/** Unclaimed tints for squares that count by mining and by touching. */
	public static final int MINE_TINT = 0xE0603C14;
	public static final int TOUCH_TINT = 0xE0145A5A;

	private BoardRenderer() {
	}

	/** In-world HUD card: square cells, no names, no hover. */
	public static void drawCompact(GuiGraphicsExtractor g, Font font, ActiveMatch match,
			int x, int y, int cell, boolean hidden) {
		draw(g, font, match, x, y, cell, cell, false, hidden, -1, -1);
	}

	/** Draws the board from the match's owners; returns the cell under the cursor, or -1. */
	public static int draw(GuiGraphicsExtractor g, Font font, ActiveMatch match, int x, int y,
			int cellW, int cellH, boolean names, boolean hidden, int mouseX, int mouseY) {
		return draw(g, font, match, match.ownersSnapshot(), x, y, cellW, cellH, names, hidden, mouseX, mouseY);
	}

	/** The same grid, painted from the given owners; returns the cell under the cursor, or -1. */
	public static int draw(GuiGraphicsExtractor g, Font font, ActiveMatch match, int[] owners, int x, int y,
			int cellW, int cellH, boolean names, boolean hidden, int mouseX, int mouseY) {
		// Cells are laid out row by row, n per row; index i sits at column i % n, row i / n.
		int n = match.size;
		int hovered = -1;
		g.fill(x - 1, y - 1, x + n * cellW + 1, y + n * cellH + 1, GRID);
		for (int i = 0; i < match.squares(); i++) {
			int cx = x + (i % n) * cellW;
			int cy = y + (i / n) * cellH;
			// An owner of -1 means unclaimed; otherwise it indexes match.colors.
			int owner = owners[i];
			Square square = match.square(i);
			int fill = hidden ? HIDDEN
					: owner == ActiveMatch.NOBODY ? tint(match, i) : 0xFF000000 | match.colors[owner];
			g.fill(cx + 1, cy + 1, cx + cellW - 1, cy + cellH - 1, fill);
			// Hover tests use half-open bounds so a point on a shared edge hits only one cell; the
			// compact card passes -1, -1, which no cell contains.
			if (mouseX >= cx && mouseX < cx + cellW && mouseY >= cy && mouseY < cy + cellH) {
				hovered = i;
				g.outline(cx, cy, cellW, cellH, 0xFFFFFFFF);
			}
			if (hidden) {
				g.centeredText(font, "?", cx + cellW / 2, cy + (cellH - 8) / 2, 0xFF5A606A);
				continue;
			}
			int text = textColor(fill, owner);
			if (names && BiomeArt.has(square)) {
				// The biome art fills the cell, with the title on a band at its foot.
				drawBiomeCell(g, font, match, square, owner, cx, cy, cellW, cellH);
			} else if (names || Math.min(cellW, cellH) >= 18) {
				if (!names && BiomeArt.has(square)) {
					BiomeArt.cover(g, square, cx + 1, cy + 1, cellW - 2, cellH - 2, 0xFFFFFFFF);
					if (owner != ActiveMatch.NOBODY) {
						// A semi-transparent owner wash over the art so the biome stays visible
						// when claimed.
						g.fill(cx + 1, cy + 1, cx + cellW - 1, cy + cellH - 1, 0xA0000000 | match.colors[owner]);
					}
				} else if (!names) {
					// 32px icons where the cell fits them, 16px otherwise.
					int icon = Math.min(cellW, cellH) - 2 >= 32 ? 32 : 16;
					SquareIcon.draw(g, square, cx + (cellW - icon) / 2, cy + (cellH - icon) / 2, icon);
				} else if (cellW >= cellH * 3 / 2) {
					// Wide cells: icon on the left, name beside it.
					int icon = cellH - 4 >= 32 ? 32 : 16;
					SquareIcon.draw(g, square, cx + 3, cy + (cellH - icon) / 2, icon);
					int tx = cx + icon + 6;
					drawName(g, font, square.displayName(), tx, cy + 2,
							cx + cellW - 2 - tx, cellH - 4, false, text);
				} else {
					// Tall cells: icon on top, name below.
					int icon = cellH >= 56 && cellW >= 40 ? 32 : 16;
					SquareIcon.draw(g, square, cx + (cellW - icon) / 2, cy + 2, icon);
					drawName(g, font, square.displayName(), cx + 2, cy + icon + 3,
							cellW - 4, cellH - icon - 5, true, text);
				}
			}
		}
		return hovered;
	}

	/**
	 * A biome cell: the biome art covers the cell, tinted by the owner's color if claimed,
	 * and the name sits on a gradient band at the bottom.
	 */
	private static void drawBiomeCell(GuiGraphicsExtractor g, Font font, ActiveMatch match, Square square,
			int owner, int cx, int cy, int cellW, int cellH) {
		int x0 = cx + 1;
		int y0 = cy + 1;
		int w = cellW - 2;
		int h = cellH - 2;
		BiomeArt.cover(g, square, x0, y0, w, h, 0xFFFFFFFF);
		if (owner != ActiveMatch.NOBODY) {
			g.fill(x0, y0, x0 + w, y0 + h, 0xB0000000 | match.colors[owner]);
		} else {
			g.outline(x0, y0, w, h, 0xC04CC050);
		}
		// Text may take up to two thirds of the cell height less 4, but never under one 9px line.
		Fit fit = fit(font, square.displayName(), w - 6, Math.max(9, h * 2 / 3 - 4));
		// Each line is 9px at scale 1; two lines at 0.75 need ceil(13.5) = 14px.
		int textH = (int) Math.ceil(fit.lines().size() * 9 * fit.scale());
		// The band is sized to the text it carries, clamped to the cell height.
		int band = Math.min(h, textH + 8);
		g.fillGradient(x0, y0 + h - band, x0 + w, y0 + h, 0x00000000, 0xD0000000);
		// The text is anchored 3px above the cell's foot so its last line sits inside the band.
		float top = y0 + h - 3 - textH;
		g.pose().pushMatrix();
		g.pose().translate(x0 + w / 2f, top);
		g.pose().scale(fit.scale(), fit.scale());
		for (int l = 0; l < fit.lines().size(); l++) {
			g.centeredText(font, fit.lines().get(l), 0, l * 9, Ui.TEXT);
		}
		g.pose().popMatrix();
	}

	/** A text scale and the wrapped lines to draw at it. */
	private record Fit(float scale, List<FormattedCharSequence> lines) { }

	/**
	 * The largest scale at which the name fits in w by h without splitting a word;
	 * otherwise the lines that fit at the smallest scale.
	 */
	private static Fit fit(Font font, net.minecraft.network.chat.Component name, int w, int h) {
		float[] scales = {1f, 0.75f, 0.5f};
		// The longest word must fit on one line, so no word is split.
		int longestWord = 0;
		for (String word : name.getString().split(" ")) {
			longestWord = Math.max(longestWord, font.width(word));
		}
		for (float s : scales) {
			// Wrapping at w / s gives a line that is w wide once scaled by s; at 0.5 a 60px area
			// wraps at 120.
			List<FormattedCharSequence> split = font.split(name, (int) (w / s));
			// Both tests must pass: the lines fit in height and no single word is wider than the
			// area.
			if (split.size() * 9 * s <= h && longestWord * s <= w) {
				return new Fit(s, split);
			}
		}
		// Still too long at the smallest scale: draw what fits.
		float s = scales[scales.length - 1];
		List<FormattedCharSequence> lines = font.split(name, (int) (w / s));
		// At least one line is always kept, even when h holds less than a full line.
		int maxLines = Math.max(1, (int) (h / (9f * s)));
		return new Fit(s, lines.subList(0, Math.min(lines.size(), maxLines)));
	}

	/** How a square is tinted before anyone claims it, by the way it will count. */
	public static int tint(ActiveMatch match, int cell) {
		return switch (match.mode(cell)) {
			case MINE -> MINE_TINT;
			case TOUCH -> TOUCH_TINT;
			case OBTAIN -> kindTint(match.square(cell).kind());
		};
	}

	public static int kindTint(Square.Kind kind) {
		return switch (kind) {
			case ITEM, POTION -> 0xE0262A30;
			case MOB -> 0xE0481C1C;
			case BIOME -> 0xE01C4224;
			case EFFECT -> 0xE03A2452;
		};
	}

	private static void drawName(GuiGraphicsExtractor g, Font font,
			net.minecraft.network.chat.Component name, int x, int y, int w, int h,
			boolean centered, int color) {
		// Fit whole words at the largest scale that allows it, centered vertically in the area.
		if (w < 8 || h < 4) {
			return;
		}
		float[] scales = {1f, 0.75f, 0.5f};
		float scale = scales[scales.length - 1];
		List<FormattedCharSequence> lines = null;
		int longestWord = 0;
		for (String word : name.getString().split(" ")) {
			longestWord = Math.max(longestWord, font.width(word));
		}
		for (float s : scales) {
			List<FormattedCharSequence> split = font.split(name, (int) (w / s));
			if (split.size() * 9 * s <= h && longestWord * s <= w) {
				scale = s;
				lines = split;
				break;
			}
		}
		if (lines == null) {
			// Nothing fits whole, so wrap at the smallest scale.
			lines = font.split(name, (int) (w / scale));
		}
		int maxLines = Math.max(1, (int) (h / (9f * scale)));
		int shown = Math.min(lines.size(), maxLines);
		// Centers only the lines actually drawn, so cut-off lines do not push the text up.
		float top = y + (h - shown * 9 * scale) / 2f;
		g.pose().pushMatrix();
		g.pose().translate(centered ? x + w / 2f : x, top);
		g.pose().scale(scale, scale);
		for (int l = 0; l < shown; l++) {
			if (centered) {
				g.centeredText(font, lines.get(l), 0, l * 9, color);
			} else {
				g.text(font, lines.get(l), 0, l * 9, color, false);
			}
		}
		g.pose().popMatrix();
	}

	/** The tint key, centered on cx; the effect swatch is shown only when effects is set. */
	public static void legend(GuiGraphicsExtractor g, Font font, int cx, int y, boolean effects) {
		String[] labels = effects
				? new String[]{"Collect", "Mine", "Touch", "Kill", "Visit biome", "Get effect"}
				: new String[]{"Collect", "Mine", "Touch", "Kill", "Visit biome"};
		// Tints line up with the labels by index; without effects the last tint is simply unused.
		int[] tints = {kindTint(Square.Kind.ITEM), MINE_TINT, TOUCH_TINT,
				kindTint(Square.Kind.MOB), kindTint(Square.Kind.BIOME), kindTint(Square.Kind.EFFECT)};
		int total = 0;
		for (String label : labels) {
			// Each entry is a 9px swatch, 3px gap, the label and 10px spacing, matching the
			// advance below.
			total += 9 + 3 + font.width(label) + 10;
		}
		int x = cx - total / 2;
		for (int i = 0; i < labels.length; i++) {
			g.fill(x, y, x + 9, y + 9, 0xFF000000 | tints[i]);
			g.outline(x, y, 9, 9, 0xFF5A606A);
			g.text(font, labels[i], x + 12, y + 1, Ui.MUTED);
			x += 12 + font.width(labels[i]) + 10;
		}
	}

	private static int textColor(int fill, int owner) {
		// Unclaimed squares use light text; claimed ones pick black or white by luminance.
		if (owner == ActiveMatch.NOBODY) {
			return 0xFFE8E8E8;
		}
		int r = (fill >> 16) & 0xFF;
		int gr = (fill >> 8) & 0xFF;
		int b = fill & 0xFF;
		// Rec. 709 luma weights; above 140 of 255 the fill counts as light and takes black text.
		double luminance = 0.2126 * r + 0.7152 * gr + 0.0722 * b;
		return luminance > 140 ? 0xFF000000 : 0xFFFFFFFF;
	}

	public static String tierName(int tier) {
		return Difficulty.of(tier).title;
	}

	public static int tierColor(int tier) {
		return Difficulty.of(tier).color;
	}

	/** Tooltip showing what the square wants, its difficulty tier, and who has it. */
	public static void tooltip(GuiGraphicsExtractor g, Font font, ActiveMatch match, int square,
			int mouseX, int mouseY) {
		tooltip(g, font, match, square, mouseX, mouseY, match.separate ? match.me : -1);
	}

	/** The same tooltip for a given board; a negative board uses the shared owner. */
	public static void tooltip(GuiGraphicsExtractor g, Font font, ActiveMatch match, int square,
			int mouseX, int mouseY, int board) {
		Square s = match.square(square);
		List<Component> lines = new ArrayList<>();
		lines.add(s.displayName());
		lines.add(s.howTo(match.mode(square)).copy().withStyle(ChatFormatting.GRAY));
		lines.add(Component.literal(tierName(match.difficulty(square))).withColor(tierColor(match.difficulty(square))));
		// On a separate board, show whether that board's player has the square.
		int owner = board >= 0 ? board == match.me ? match.owner(square) : match.theirs(square) ? board : ActiveMatch.NOBODY
				: match.owner(square);
		if (owner != ActiveMatch.NOBODY) {
			// A negative claim time is left off the line.
			long at = match.claimedAt(square, owner);
			lines.add(Component.literal("Claimed by " + (owner == match.me ? "you" : match.names[owner])
					+ (at >= 0 ? " at " + clock(at) : "")).withColor(match.colors[owner]));
		}
		g.setTooltipForNextFrame(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
	}

	/** Formats as m:ss, or h:mm:ss from an hour on. */
	public static String clock(long millis) {
		// Truncates to whole seconds: 3 599 999 ms is 59:59, and 3 600 000 ms becomes 1:00:00.
		long s = millis / 1000;
		return s >= 3600
				? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format("%d:%02d", s / 60, s % 60);
	}

	public static @Nullable String opponentName(ActiveMatch match) {
		// Null when the match has fewer than two names.
		return match.names.length > 1 ? match.names[1 - match.me] : null;
	}
}
