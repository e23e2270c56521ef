/*
 * Lets the player store the current endless run in one of EndlessSaves.SLOTS slots. init reads
 * each slot's save once and builds one button per slot plus Back. press and updateButtons share
 * the confirming field, so a first click on an occupied slot only asks for confirmation and a
 * second click on that slot saves. tick closes the screen once the run can no longer be saved, and
 * the static drawSlot renders one slot row for this screen and for other callers in the package.
 */
package fenvivex.client.ui;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import fenvivex.client.EndlessSaves;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * "Save for later": three slots, each holding one endless bingo run. Saving
 * into a slot saves the run and quits to the Bingo menu; an occupied slot asks
 * for confirmation before it is replaced.
 */
public final class SaveLaterScreen extends Screen {

    /**
     * Panel width, row height and row gap; row i starts at top + i * 54.
     */
    private static final int W = 300;
    private static final int ROW_H = 50;
    private static final int GAP = 4;

    private final @Nullable Screen parent;
    /**
     * Slot contents as read in init, indexed by slot - 1; a null entry is an empty slot.
     */
    private final EndlessSaves.@Nullable Save[] saves = new EndlessSaves.Save[EndlessSaves.SLOTS];
    private final Button[] slotButtons = new Button[EndlessSaves.SLOTS];
    /**
     * The 1-based slot waiting for a second click, or 0 when no slot is waiting.
     */
    private int confirming;
    private int left;
    private int top;

    public SaveLaterScreen(@Nullable Screen parent) {
        super(Component.literal("Save for later"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        // Centers the rows plus 30 pixels of footer, but never above y = 52, so the header and the
        // two info lines at top - 18 and top - 8 fit. Height 240 with 3 slots gives max(52, (240 -
        // 162 - 30) / 2 = 24) = 52.
        top = Math.max(52, (this.height - (ROW_H + GAP) * EndlessSaves.SLOTS - 30) / 2);
        for (int i = 0; i < EndlessSaves.SLOTS; i++) {
            // Slots are 1-based for EndlessSaves and the labels, while the arrays are 0-based.
            final int slot = i + 1;
            saves[i] = EndlessSaves.read(slot);
            int y = rowY(i);
            slotButtons[i] = this.addRenderableWidget(Button.builder(Component.empty(), b -> press(slot))
                    .bounds(left + W - 86, y + 15, 80, 20).build());
        }
        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());
        updateButtons();
    }

    private int rowY(int i) {
        return top + i * (ROW_H + GAP);
    }

    private void press(int slot) {
        // An empty slot, or a second click on the waiting slot, saves at once; a click on a
        // different occupied slot moves the confirmation to it.
        if (saves[slot - 1] != null && confirming != slot) {
            confirming = slot;
            updateButtons();
        } else {
            EndlessSaves.saveAndQuit(slot);
        }
    }

    private void updateButtons() {
        // All slot buttons are disabled together when the current run cannot be saved.
        boolean can = EndlessSaves.canSave();
        for (int i = 0; i < EndlessSaves.SLOTS; i++) {
            Button b = slotButtons[i];
            int slot = i + 1;
            b.active = can;
            if (saves[i] == null) {
                b.setMessage(Component.literal("Save here"));
            } else if (confirming == slot) {
                b.setMessage(Component.literal("Replace it?").withColor(Ui.WARN));
            } else {
                b.setMessage(Component.literal("Replace"));
            }
        }
    }

    @Override
    public void tick() {
        // Close once the current run can no longer be saved.
        if (!EndlessSaves.canSave() && this.minecraft.gui.screen() == this) {
            this.onClose();
        }
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (Ui.safely("SaveLaterScreen", () -> extractSaves(g, mouseX, mouseY, partialTick))) return;
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void extractSaves(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Ui.header(g, font, width, "Save for later", "This run: " + EndlessSaves.describeCurrent(), Ui.MUTED);
        g.centeredText(font, "Saves everything (inventory, world, board, time) and quits to the Bingo menu.",
                width / 2, top - 18, Ui.FAINT);
        g.centeredText(font, "Load it from Endless in the Bingo menu. Loading empties the slot.",
                width / 2, top - 8, Ui.FAINT);
        for (int i = 0; i < EndlessSaves.SLOTS; i++) {
            // Each row uses a 208-pixel text area and the full, non-compact layout.
            drawSlot(g, font, left, rowY(i), W, ROW_H, i + 1, saves[i], 208, false);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws one save slot: a board preview (or the slot number when empty)
     * next to its label and stats.
     */
    static void drawSlot(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int slot,
            EndlessSaves.@Nullable Save save, int textW, boolean compact) {
        Ui.panel(g, font, x, y, w, h, null);
        // The preview square is the row height minus 5-pixel margins, and text starts 12 pixels
        // past it. room is the text width left beside it, never under 40; h = 50 with textW = 208
        // gives pic 40 and room 156.
        int pic = h - 10;
        int room = Math.max(40, textW - pic - 12);
        if (save == null) {
            g.fill(x + 5, y + 5, x + 5 + pic, y + 5 + pic, 0x30FFFFFF);
            g.centeredText(font, String.valueOf(slot), x + 5 + pic / 2, y + 5 + (pic - 8) / 2, Ui.FAINT);
            g.text(font, "Save " + slot, x + pic + 12, y + 8, Ui.MUTED);
            g.text(font, "Empty", x + pic + 12, y + 20, Ui.FAINT);
            // Compact rows drop the pause-menu hint, and the text is clipped to room.
            g.text(font, font.plainSubstrByWidth(
                            compact ? "/savelater " + slot : "/savelater " + slot + " or pause menu", room),
                    x + pic + 12, y + 32, Ui.FAINT);
            return;
        }
        int n = save.size();
        // Cell size fits n cells into the preview with a 2-pixel floor; pic 40 and n = 5 give 8,
        // and the leftover (40 - 40) / 2 = 0 centers the board.
        int cell = Math.max(2, pic / n);
        int px = x + 5 + (pic - cell * n) / 2;
        int py = y + 5 + (pic - cell * n) / 2;
        BoardRenderer.drawCompact(g, font, save.preview(), px, py, cell, false);
        int tx = x + pic + 12;
        // The board number shown is boards() + 1, and it is left out when the board has a single
        // square.
        String boards = n > 1 ? (compact ? " · board " : "  ·  board ") + (save.boards() + 1) : "";
        if (compact) {
            g.text(font, font.plainSubstrByWidth(save.label(), room), tx, y + 5, Ui.GOLD);
            g.text(font, font.plainSubstrByWidth(save.done() + " done", room), tx, y + 16, Ui.TEXT);
            String time = BoardRenderer.clock(save.playedMillis());
            g.text(font, font.plainSubstrByWidth(
                            n > 1 ? "board " + (save.boards() + 1) + " · " + time : time + " played", room),
                    tx, y + 27, Ui.FAINT);
        } else {
            g.text(font, font.plainSubstrByWidth("Save " + slot + "  ·  " + save.label(), room), tx, y + 6, Ui.GOLD);
            g.text(font, font.plainSubstrByWidth(save.done() + " done" + boards, room), tx, y + 18, Ui.TEXT);
            // savedAt is read as epoch milliseconds and shown in the system time zone as month
            // abbreviation, day and 12-hour time.
            String when = DateTimeFormatter.ofPattern("MMM d, h:mm a")
                    .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(save.savedAt()), ZoneId.systemDefault()));
            g.text(font, font.plainSubstrByWidth(BoardRenderer.clock(save.playedMillis()) + " played  ·  " + when, room),
                    tx, y + 30, Ui.FAINT);
        }
    }

}
