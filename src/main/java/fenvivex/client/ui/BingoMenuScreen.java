package fenvivex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import fenvivex.client.BingoSession;
import fenvivex.client.BingoSettings;
import fenvivex.client.EndlessSaves;
import fenvivex.square.Board;
import fenvivex.square.Scoring;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The mod's main screen: pick a board size, find a match, tweak practice options. */
public final class BingoMenuScreen extends Screen {
    private static final int REFRESH_TICKS = 100; // poll online state ~every 5 s
    private static final int PLAY_W = 196;
    private static final int BOARD_W = 150;
    private static final int GAP = 8;
    private static final int PANEL_H = 198;

    /**
     * Static, so the picked size outlives the screen; init re-reads it from settings in case it
     * changed elsewhere.
     */
    private static int selectedSize = BingoSettings.boardSize();
    // Which leaderboard the panel shows, kept across opens. Multiplayer by default.
    private static boolean leaderboardSolo;

    private final @Nullable Screen parent;
    /**
     * Slot index equals board size, so updateButtons can compare index to selectedSize directly; 0
     * stands for Endless.
     */
    private final Button[] sizeButtons = new Button[11]; // index 0 is the endless button
    private Button mainButton;
    private Button soloButton;
    private Button endlessSizeButton;
    private final Button[] loadButtons = new Button[EndlessSaves.SLOTS];
    private final Button[] deleteButtons = new Button[EndlessSaves.SLOTS];
    private final EndlessSaves.Save[] saves = new EndlessSaves.Save[EndlessSaves.SLOTS];
    /**
     * Slots are numbered from 1 to match EndlessSaves, which is why 0 can mean none.
     */
    private int confirmDelete; // slot whose delete is awaiting a second click (0 = none)
    // Height of one save slot.
    private static final int SAVE_ROW_H = 56;
    private Button endlessGoalButton;
    private boolean confirmQuit; // first click asks, second quits (mid-match only)
    private Button leaderboardButton;
    private Button modeButton;
    private Button friendsButton;
    private Button[] suggestButtons = new Button[0];
    private int ticks;
    private int left;
    private int top;

    public BingoMenuScreen(@Nullable Screen parent) {
        super(Component.literal("Minecraft Bingo"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        BingoSession session = BingoSession.get();
        selectedSize = BingoSettings.boardSize();
        session.refresh();
        session.refreshLeaderboard(selectedSize, leaderboardSolo);

        // Play column and local options on the left, leaderboards on the right.
        left = (width - PLAY_W - GAP - BOARD_W) / 2;
        // Keeps the panel at least 36px down so it clears the header, even on short windows; 26 is
        // the Done button's strip at the bottom.
        top = Math.max(36, (height - 26 - PANEL_H) / 2 + 6);

        int x = left + 4;
        int w = PLAY_W - 8;
        for (int size = 0; size <= Board.MAX_SIZE; size++) {
            final int s = size;
            // Endless and sizes 1-5 fill the top row, 6-10 the second.
            int row = size <= 5 ? 0 : 1;
            int perRow = row == 0 ? 6 : 5;
            int col = row == 0 ? size : size - 6;
            // Width per button after 3px gaps, e.g. w = 188 gives (188 - 15) / 6 = 28 on the top
            // row and (188 - 12) / 5 = 35 on the second.
            int bw = (w - 3 * (perRow - 1)) / perRow;
            Button button = Button.builder(
                            Component.literal(size == BingoSession.ENDLESS ? "∞" : size + "×" + size),
                            b -> select(s))
                    .bounds(x + col * (bw + 3), top + 18 + row * 22, bw, 20)
                    .build();
            if (size == BingoSession.ENDLESS) {
                button.setTooltip(Tooltip.create(Component.literal(
                        "Endless: pick any board size and a goal (more than half, or blackout). "
                                + "Reach it and the whole board rerolls. Never ends until you quit. Solo, unrated.")));
            }
            sizeButtons[size] = addRenderableWidget(button);
        }

        // Online mode for Find match. Switching it while queued re-queues in the new mode.
        modeButton = addRenderableWidget(Button.builder(modeLabel(), b -> {
                    // Any mode other than "separate" counts as lockout, so an unknown stored value
                    // flips to separate.
                    BingoSettings.setMode("separate".equals(BingoSettings.mode()) ? "lockout" : "separate");
                    b.setMessage(modeLabel());
                    // Re-queueing with the same size makes the server see the new mode; without it
                    // the search would go on in the old one.
                    if (session.queued()) session.queue(session.queuedSize()); // re-queue in the new mode
                    updateButtons();
                })
                .bounds(left + PLAY_W - 92, top + 2, 88, 14)
                .tooltip(Tooltip.create(Component.literal(""
                        + "Online mode for Find match.\n"
                        + "Lockout: a square you claim is yours; more than half the board wins.\n"
                        + "Separate: you both get the same board but can both claim every square; "
                        + "first to fill the whole board wins. Points count x1.5 and go to your "
                        + "Multiplayer points for the size.")))
                .build());

        // Daily challenge: the same board for everyone, with a streak.
        addRenderableWidget(Button.builder(
                        Component.literal("Daily"),
                        b -> minecraft.gui.setScreen(new DailyScreen(this)))
                .bounds(6, 5, 50, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Today's daily challenge: the same board for everyone, 3 tries, keep your streak going")))
                .build());

        addRenderableWidget(Button.builder(
                        Component.literal("Stats"), b -> minecraft.gui.setScreen(new StatsScreen(this)))
                .bounds(60, 5, 50, 20)
                .build());

        // Friends/requests. The button grows and is highlighted when requests are waiting
        // (see updateButtons).
        friendsButton = addRenderableWidget(Button.builder(
                        Component.literal("Friends"), b -> minecraft.gui.setScreen(new FriendsScreen(this)))
                .bounds(width - 116, 5, 56, 20)
                .build());

        // Lobbies: play someone directly, outside the queue.
        addRenderableWidget(Button.builder(
                        Component.literal("Private"), b -> minecraft.gui.setScreen(new LobbyScreen(this)))
                .bounds(width - 56, 5, 50, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Play a friend: make a lobby and send them its code, or join theirs")))
                .build());

        // Local actions. Play solo runs a practice game on the selected size, against the
        // clock. Its live label and tooltip are set in updateButtons.
        int half = (w - 4) / 2;
        soloButton = addRenderableWidget(Button.builder(Component.literal("Play solo"), b -> {
                    // While a game can be rejoined this button ends it: the first click
                    // asks, the second forfeits.
                    if (session.canRejoin()) {
                        // The flag is cleared on the second click so a later forfeit prompt starts
                        // from the asking step again.
                        if (confirmQuit) {
                            confirmQuit = false;
                            session.forfeit();
                        } else {
                            confirmQuit = true;
                        }
                        updateButtons();
                    } else if (selectedSize == BingoSession.ENDLESS) {
                        // Endless takes its own size setting, not selectedSize, since selectedSize
                        // is 0 here.
                        session.startEndless(BingoSettings.endlessSize(), BingoSettings.blackout());
                    } else {
                        session.startPractice(selectedSize, BingoSettings.blackout());
                    }
                })
                .bounds(x, top + 114, half, 20)
                .build());
        // Endless's board size, shown only while Endless is selected.
        endlessSizeButton = addRenderableWidget(Button.builder(endlessSizeLabel(), b -> {
                    // Click grows the board, shift-click shrinks, both wrapping around.
                    int step = minecraft.hasShiftDown() ? -1 : 1;
                    // Shifts 1..10 down to 0..9, steps, wraps with floorMod (which stays
                    // non-negative for -1), then shifts back: 10 + 1 gives 1, 1 - 1 gives 10.
                    BingoSettings.setEndlessSize(Math.floorMod(BingoSettings.endlessSize() - 1 + step, Board.MAX_SIZE) + 1);
                    b.setMessage(endlessSizeLabel());
                })
                .bounds(x, top + 64, w, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Endless board size, 1×1 to 10×10. Click for bigger, shift-click for smaller.")))
                .build());
        // Half or blackout goal. Shares its row with the shuffler toggle when that is installed.
        boolean shuffler = BingoSettings.globalShufflerInstalled();
        endlessGoalButton = addRenderableWidget(Button.builder(endlessGoalLabel(), b -> {
                    BingoSettings.setBlackout(!BingoSettings.blackout());
                    updateButtons();
                })
                .bounds(shuffler ? x + half + 4 : x, top + 138, shuffler ? w - half - 4 : w, 20)
                .build());

        // Main action: rejoin, cancel, or queue. Its label is set in updateButtons.
        mainButton = addRenderableWidget(Button.builder(Component.literal("Find match"), b -> pressMain())
                .bounds(x + half + 4, top + 114, w - half - 4, 20)
                .tooltip(Tooltip.create(Component.literal(""
                        + "Race another player (Lockout: more than half the board; "
                        + "Separate: the whole board, x1.5 points). Harder boards move your rating "
                        + "more, and so do quick wins (a slow grind counts for less).")))
                .build());

        if (shuffler) {
            // Whether bingo worlds use the Global Shuffler; a running search re-queues so
            // it is matched with players on the same setting.
            addRenderableWidget(Button.builder(shufflerLabel(), b -> {
                        BingoSettings.setGlobalShufflerInMatches(!BingoSettings.globalShufflerInMatches());
                        b.setMessage(shufflerLabel());
                        if (session.queued()) session.queue(session.queuedSize());
                    })
                    .bounds(x, top + 138, half, 20)
                    .tooltip(Tooltip.create(Component.literal(
                            "Global Shuffler in bingo worlds (practice and online). When on, boards can "
                                    + "also ask for anything a shuffled world can give. Online, you're only "
                                    + "matched with players on the same setting.")))
                    .build());
        }

        // Endless saves, in the right panel where the leaderboard sits for sized boards.
        int lx = left + PLAY_W + GAP;
        for (int i = 0; i < loadButtons.length; i++) {
            final int slot = i + 1;
            // Places the buttons in the bottom 18px of each save row.
            int y = saveRowY(i) + SAVE_ROW_H - 18;
            loadButtons[i] = addRenderableWidget(Button.builder(Component.literal("Load"),
                            b -> EndlessSaves.load(slot))
                    .bounds(lx + BOARD_W - 88, y, 40, 14)
                    .tooltip(Tooltip.create(Component.literal(
                            "Keep playing this run. The slot empties: save for later again to keep it.")))
                    .build());
            // Two-click delete: the first click arms this slot, the second deletes; arming another
            // slot disarms this one.
            deleteButtons[i] = addRenderableWidget(Button.builder(Component.literal("Delete"), b -> {
                        if (confirmDelete == slot) {
                            confirmDelete = 0;
                            EndlessSaves.delete(slot);
                            // Reloads the slots so the deleted save stops showing at once rather
                            // than on the next tick poll.
                            readSaves();
                        } else {
                            confirmDelete = slot;
                        }
                        updateButtons();
                    })
                    .bounds(lx + BOARD_W - 46, y, 40, 14)
                    .build());
        }
        // Must follow creation of the slot buttons and precede updateButtons, which reads saves to
        // decide visibility.
        readSaves();

        // The leaderboard's solo/multiplayer flip at the right panel's top right.
        leaderboardButton = addRenderableWidget(Button.builder(Component.literal(""), b -> {
                    leaderboardSolo = !leaderboardSolo;
                    session.refreshLeaderboard(selectedSize, leaderboardSolo);
                    updateButtons();
                })
                .bounds(left + PLAY_W + GAP + BOARD_W - 46, top + 2, 44, 16)
                .tooltip(Tooltip.create(Component.literal("Switch between the solo and multiplayer top 10")))
                .build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 75, height - 26, 150, 20)
                .build());
        // Sets every live label, visibility and enabled state; the builders above only give
        // placeholders.
        updateButtons();
    }

    private static Component endlessSizeLabel() {
        int size = BingoSettings.endlessSize();
        return Component.literal("Size: " + size + "×" + size);
    }

    /** Top y of a save row. A row is 56px (the slot) plus a small gap. */
    private int saveRowY(int i) {
        // 56px row plus a 3px gap; the first row starts 16px below the panel top, under its title.
        return top + 16 + i * 59;
    }

    /** Re-reads the save slots, keeping the held save when its savedAt stamp is unchanged. */
    private void readSaves() {
        for (int i = 0; i < saves.length; i++) {
            EndlessSaves.Save now = EndlessSaves.read(i + 1);
            // Keeps the old object when savedAt matches, so a re-read every half second does not
            // replace an unchanged save; a slot that became empty is set to null.
            boolean same = now != null && saves[i] != null && saves[i].savedAt() == now.savedAt();
            if (!same) saves[i] = now;
        }
    }

    private static boolean soloBlackout() {
        // 1x1 is excluded because one square is both half and all of the board.
        return BingoSettings.blackout() && selectedSize > 1;
    }

    /** Claims needed to win a solo game on the given size; blackout never applies to 1x1. */
    private static int soloNeed(int size) {
        // 3x3 with blackout needs 9; without it, Board.toWin(3).
        return BingoSettings.blackout() && size > 1 ? size * size : Board.toWin(size);
    }

    private static Component endlessGoalLabel() {
        return Component.literal(BingoSettings.blackout() ? "Goal: Blackout" : "Goal: Half");
    }

    private static Component modeLabel() {
        return Component.literal(
                "separate".equals(BingoSettings.mode()) ? "Mode: Separate" : "Mode: Lockout");
    }

    /** What it takes to win an online match in the current mode. */
    private static String multiNeed(int size) {
        return "separate".equals(BingoSettings.mode()) ? "all " + size * size : "first to " + Board.toWin(size);
    }

    private static Component shufflerLabel() {
        return Component.literal("Shuffler: " + (BingoSettings.globalShufflerInMatches() ? "On" : "Off"));
    }

    private void select(int size) {
        BingoSession session = BingoSession.get();
        selectedSize = size;
        BingoSettings.setBoardSize(size);
        session.refreshLeaderboard(size, leaderboardSolo);
        // Only re-queues for a real size that differs from the current search; picking Endless
        // leaves the queue running.
        if (session.queued() && session.queuedSize() != size && size != BingoSession.ENDLESS) session.queue(size);
        updateButtons();
    }

    private void pressMain() {
        BingoSession session = BingoSession.get();
        // Order matters: a rejoinable game wins over a queued search, which wins over starting a
        // new one.
        if (session.canRejoin()) {
            session.rejoin();
        } else if (session.queued()) {
            session.cancelQueue();
        } else {
            session.queue(selectedSize);
        }
        updateButtons();
    }

    private void updateButtons() {
        BingoSession session = BingoSession.get();
        for (int i = 0; i < sizeButtons.length; i++) {
            // The selected size is shown by being the one disabled button.
            sizeButtons[i].active = i != selectedSize;
        }

        if (session.canRejoin()) {
            boolean solo = session.match().practice;
            // -1 means no clock to show: solo games, or no deadline set; a passed deadline clamps
            // to 0.
            long remaining = session.myDeadline() > 0 && !solo
                    ? Math.max(0, session.myDeadline() - System.currentTimeMillis())
                    : -1;
            mainButton.active = true;
            mainButton.setMessage(Component.literal(solo
                    ? "Rejoin solo"
                    : remaining >= 0 ? "Rejoin (" + BoardRenderer.clock(remaining) + ")" : "Rejoin match"));
        } else if (session.queued()) {
            mainButton.active = true;
            mainButton.setMessage(Component.literal(
                    "Cancel · " + BoardRenderer.clock(System.currentTimeMillis() - session.queuedSince())));
        } else {
            // Finding a match needs a login and no game already held.
            mainButton.active = session.matchmaker.loggedIn() && session.match() == null;
            mainButton.setMessage(Component.literal("Find match"));
        }

        // Lockout vs Separate means nothing in Endless, so the switch disappears there.
        modeButton.visible = selectedSize != BingoSession.ENDLESS;
        modeButton.setMessage(modeLabel());

        // Friends with a badge: highlighted and counted when someone wants to be friends.
        int requests = session.friendRequests();
        friendsButton.setMessage(requests > 0
                ? Component.literal("Friends (" + requests + ")").withColor(Ui.GOLD)
                : Component.literal("Friends"));
        friendsButton.setWidth(requests > 0 ? 76 : 56);
        // Anchored by its right edge 60px from the screen edge, so growing for the badge extends
        // it left, clear of the Private button.
        friendsButton.setX(width - 60 - friendsButton.getWidth());

        // Local (practice) play is independent of online matchmaking, so only the
        // queue/match state disables it, never whether we're logged in.
        soloButton.active = session.match() == null && !session.queued();
        if (session.canRejoin()) {
            // Keep the button live so it can always end a mid-match state.
            boolean solo = session.match().practice;
            soloButton.active = true;
            soloButton.setMessage(Component.literal(confirmQuit
                    ? "Really end it?"
                    : solo ? "Give up" : "Forfeit"));
            soloButton.setTooltip(Tooltip.create(Component.literal(solo
                    ? "End this solo game for good (counts as a loss if it's rated). Click twice."
                    : "End this match for good: you forfeit and your opponent wins. Click twice.")));
        } else if (selectedSize == BingoSession.ENDLESS) {
            soloButton.setMessage(Component.literal("Play endless"));
            soloButton.setTooltip(Tooltip.create(Component.literal(
                    "Reach the goal and the whole board rerolls for a new one. No clock, no skips, unrated. "
                            + "Give up from the board (B) whenever you want to stop.")));
            if (!session.canRejoin() && !session.queued()) {
                // Overrides the Find match state set above, since Endless cannot be searched for.
                mainButton.active = false; // endless has no matchmaking of its own
            }
        } else {
            soloButton.setMessage(Component.literal("Play solo"));
        }
        String stakes;
        if (session.matchmaker.loggedIn()) {
            long rating = session.rating(selectedSize, true);
            boolean blackout = soloBlackout();
            // Shown on an average-difficulty board, from the slowest to the fastest win.
            int slow = Scoring.soloWin(rating, 1000, 0.0, blackout);
            int fast = Scoring.soloWin(rating, 1000, 1.0, blackout);
            int lose = Scoring.soloLoss(rating, 1000, blackout);
            stakes = "Average board: win +" + slow + " to +" + fast + " pts (faster = more), lose "
                    + lose + " pts. Harder boards are worth more."
                    + (blackout ? " Blackout counts double." : "");
        } else {
            stakes = "Not signed in, so this game won't be rated.";
        }
        // Endless has no timer and no rating, so it keeps its own tooltip.
        if (selectedSize != BingoSession.ENDLESS && !session.canRejoin()) {
            soloButton.setTooltip(Tooltip.create(Component.literal(
                    "A random board against the clock. Claim " + soloNeed(selectedSize)
                            + (soloBlackout() ? " squares (the whole board)" : " squares")
                            + " before time runs out. The clock comes from how hard the squares you "
                            + "get are, and it stops while the game is paused.\n" + stakes
                            + "\nQuitting or closing the game counts as a loss.")));
        }
        leaderboardButton.setMessage(Component.literal(leaderboardSolo ? "Solo" : "Multi"));
        leaderboardButton.visible = selectedSize != BingoSession.ENDLESS; // Endless has no ladder

        endlessSizeButton.visible = selectedSize == BingoSession.ENDLESS;
        // Blackout means nothing on 1x1, so the goal button is hidden there.
        endlessGoalButton.visible = selectedSize == BingoSession.ENDLESS || selectedSize > 1;

        // The save slots only show while Endless is selected.
        for (int i = 0; i < loadButtons.length; i++) {
            boolean shown = selectedSize == BingoSession.ENDLESS && saves[i] != null;
            loadButtons[i].visible = shown;
            deleteButtons[i].visible = shown;
            loadButtons[i].active = session.match() == null && !session.queued();
            deleteButtons[i].setMessage(Component.literal(confirmDelete == i + 1 ? "Sure?" : "Delete"));
            // Disarms a pending delete once its slot is hidden, so leaving Endless does not keep a
            // confirm waiting.
            if (!shown && confirmDelete == i + 1) confirmDelete = 0;
        }
        // Size and goal are locked while a game runs or a search is queued.
        boolean idle = session.match() == null && !session.queued();
        endlessSizeButton.active = idle;
        endlessGoalButton.active = idle;
        // The text follows whichever mode is selected, since the button serves both.
        endlessGoalButton.setMessage(endlessGoalLabel());
        endlessGoalButton.setTooltip(Tooltip.create(Component.literal(selectedSize == BingoSession.ENDLESS
                ? "Half: claim more than half the board and it rerolls. "
                        + "Blackout: claim every square first."
                : "For Play solo (online matches are always more than half). "
                + "Half: claim more than half the board. "
                + "Blackout: claim every square, with a longer clock, and the points "
                + "you win or lose count double.")));

        // Up to two shortcuts to board sizes where other players are waiting.
        for (Button b : suggestButtons) removeWidget(b);
        List<int[]> suggestions = session.suggestions();
        // At most two fit in the row: two 92px buttons with a 4px gap, inside the 196px column.
        int shown = Math.min(2, suggestions.size());
        suggestButtons = new Button[shown];
        int x = left + 4, w = 92;
        for (int i = 0; i < shown; i++) {
            // Each entry is {board size, players waiting}.
            int[] s = suggestions.get(i);
            suggestButtons[i] = addRenderableWidget(Button.builder(
                            Component.literal(s[0] + "×" + s[0] + " (" + s[1] + " waiting)"),
                            b -> select(s[0]))
                    .bounds(x + i * (w + 4), top + 174, w, 20)
                    .build());
        }
    }

    @Override
    public void tick() {
        // Re-read the save slots every half second so outside changes show up.
        if (ticks % 10 == 0) readSaves();
        // Pre-increment, so the first network refresh comes on tick 100, not tick 0; init already
        // refreshed.
        if (++ticks % REFRESH_TICKS == 0) {
            BingoSession.get().refresh();
            BingoSession.get().refreshLeaderboard(selectedSize, leaderboardSolo);
        }
        // Refresh every tick so the clocks and labels stay current between network polls.
        updateButtons();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Falls back to the plain screen render if the bingo drawing fails, so one error does not
        // blank the menu.
        if (!Ui.safely(getClass().getSimpleName(), () -> extractBingo(graphics, mouseX, mouseY, partialTick))) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void extractBingo(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        BingoSession session = BingoSession.get();
        JsonObject status = session.status();

        String subtitle;
        int subtitleColor = Ui.MUTED;
        if (session.matchmaker.loggedIn()) {
            subtitle = "Signed in as " + session.matchmaker.name()
                    + (status != null ? "  ·  " + status.get("online").getAsInt() + " online" : "");
        } else if (session.matchmaker.error() != null) {
            String error = session.matchmaker.error();
            // Solo still works without an account; accounts only gate online play.
            subtitle = error.equals("account check failed")
                    ? "Online play needs a real Minecraft account" : error;
            subtitleColor = Ui.ERROR;
        } else {
            subtitle = "Connecting... (the server can take a minute to wake up)";
        }
        Ui.header(graphics, font, width, "Minecraft Bingo", subtitle, subtitleColor);

        int size = selectedSize;
        Ui.panel(graphics, font, left, top, PLAY_W, PANEL_H, "Board size");

        // In Endless, the panel's top right says how many claims reroll the board.
        int endlessSize = BingoSettings.endlessSize();
        boolean blackout = BingoSettings.blackout();
        if (size == BingoSession.ENDLESS) {
            String win = "Reroll at "
                    + (blackout || endlessSize == 1 ? endlessSize * endlessSize : Board.toWin(endlessSize));
            graphics.text(font, win, left + PLAY_W - 6 - font.width(win), top + 6, Ui.FAINT);
        }

        int colW = 92;
        int x = left + 6;
        if (size == BingoSession.ENDLESS) {
            graphics.text(font, "Best: " + BingoSettings.endlessBest(endlessSize, blackout) + " squares",
                    x, top + 88, Ui.GOLD);
            graphics.text(font,
                    blackout ? "Fill the board, get a new one" : "More than half, get a new board",
                    x, top + 100, Ui.FAINT);
        } else {
            rankColumn(graphics, session, size, true,
                    "Solo · " + (soloBlackout() ? "all " + size * size : "first to " + Board.toWin(size)), x);
            rankColumn(graphics, session, size, false, "Multi · " + multiNeed(size), x + colW + 4);

            // Divider between the solo and multiplayer columns.
            graphics.fill(x + colW, top + 66, x + colW + 1, top + 106, 0x40FFFFFF);
        }

        // Status text and suggestion heading share the y position at top + 162, so the status
        // gives way while the heading is shown.
        if (session.suggestions().isEmpty() && session.queued()) {
            // The server tracks Lockout and Separate queues apart, so show the one we're
            // actually in, not its sibling.
            int waiting = status != null
                    ? status.getAsJsonObject("queued").get(String.valueOf(session.queuedSize())).getAsInt()
                    : 0;
            boolean separate = "separate".equals(session.queuedMode());
            // Falls back to the lockout count when the status has no separate counts.
            if (status != null && separate && status.has("queuedSeparate")) {
                waiting = status.getAsJsonObject("queuedSeparate")
                        .get(String.valueOf(session.queuedSize())).getAsInt();
            }
            graphics.text(font, "Searching " + session.queuedSize() + "×" + session.queuedSize()
                            + (separate ? " separate" : "") + "  ·  " + waiting
                            + " in queue", x, top + 162, Ui.GOLD);
        } else if (session.suggestions().isEmpty() && session.match() != null && session.match().practice) {
            graphics.text(font, "Solo game in progress", x, top + 162, Ui.MUTED);
        }

        // Heading for the suggestion buttons below.
        if (!session.suggestions().isEmpty()) {
            graphics.text(font,
                    "Nobody else on " + session.queuedSize() + "×" + session.queuedSize() + ". Players waiting:",
                    x, top + 162, Ui.WARN);
        }

        int lx = left + PLAY_W + GAP;
        Ui.panel(graphics, font, lx, top, BOARD_W, PANEL_H,
                size == BingoSession.ENDLESS ? "Endless saves" : "Top 10  ·  " + size + "×" + size);

        JsonObject lb = session.leaderboard(size, leaderboardSolo);
        if (size == BingoSession.ENDLESS) {
            for (int i = 0; i < loadButtons.length; i++) {
                SaveLaterScreen.drawSlot(graphics, font, lx + 4, saveRowY(i),
                        BOARD_W - 8, SAVE_ROW_H, i + 1, saves[i], BOARD_W - 8, true);
            }
        } else if (lb == null || lb.getAsJsonArray("top").isEmpty()) {
            // A null leaderboard means not loaded yet, shown as "..."; an empty list means loaded
            // with no entries.
            graphics.text(font, lb == null ? "..." : "No games yet", lx + 6, top + 22, Ui.FAINT);
        } else {
            int row = 0;
            String me = session.matchmaker.name();
            for (JsonElement e : lb.getAsJsonArray("top")) {
                JsonObject p = e.getAsJsonObject();
                int y = top + 20 + row * 15;
                String name = p.get("name").getAsString();
                // Your own row is picked out in yellow by matching the signed-in name.
                boolean mine = name.equals(me);
                long rowPoints = p.get("rating").getAsLong();
                Ranks.Rank rowRank = Ranks.of(rowPoints);
                graphics.text(font, (row + 1) + ".", lx + 5, y + 4, Ui.FAINT);
                Ranks.icon(graphics, rowRank, lx + 19, y - 1);
                // Points right-aligned in their own column; name fills what's left (with a
                // streak mark when they are on a winning run).
                String rating = Ranks.points(rowPoints);
                int streak = p.has("streak") ? p.get("streak").getAsInt() : 0;
                int ratingX = lx + BOARD_W - 6 - font.width(rating);
                // Room left for the name after the rank number, icon, points and, with a streak,
                // the 17px streak mark.
                int nameW = BOARD_W - 46 - font.width(rating) - (streak > 0 ? 17 : 0);
                // Cuts the name to fit so it never runs into the points column.
                String shown = font.plainSubstrByWidth(name, nameW);
                graphics.text(font, shown, lx + 37, y + 4, mine ? Ui.GOLD : 0xFFE8E8E8);
                if (streak > 0) Streaks.icon(graphics, streak, lx + 38 + font.width(shown), y);
                graphics.text(font, rating, ratingX, y + 4, Ui.GOLD);
                row++;
            }
        }

        // Drawn last so the buttons sit on top of the panels and text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void rankColumn(GuiGraphicsExtractor graphics, BingoSession session, int size,
            boolean solo, String label, int x) {
        int w = 88;
        graphics.text(font, label, x, top + 66, Ui.MUTED);
        long points = session.rating(size, solo);
        Ranks.Rank rank = Ranks.of(points);
        Ranks.icon(graphics, rank, x, top + 77);
        graphics.text(font, font.plainSubstrByWidth(rank.name(), w - 18), x + 18, top + 77, Ui.GOLD);
        graphics.text(font, Ranks.points(points) + " pts", x + 18, top + 87, Ui.TEXT);
        // Win/loss record; draws are only listed for multiplayer.
        JsonObject s = session.stats(size, solo);
        String record = "No games yet";
        if (s != null) {
            int wins = s.get("wins").getAsInt(), losses = s.get("losses").getAsInt(),
                    draws = s.get("draws").getAsInt();
            // A stats object with all zero counts still reads "No games yet".
            if (wins + losses + draws > 0) {
                record = wins + "W  " + losses + "L" + (solo ? "" : "  " + draws + "D");
            }
        }
        graphics.text(font, record, x, top + 99, Ui.FAINT);
    }
}
