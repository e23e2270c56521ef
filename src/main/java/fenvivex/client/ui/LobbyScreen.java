/*
 * Lets a player create a two-player private lobby or join one by code, then shows both players,
 * the host's match settings and lobby chat until the match starts. All lobby state is read on
 * demand from BingoSession's JSON lobby object. Clicks send settings, ready, kick and chat
 * requests back through the session instead of changing local state. init builds every widget
 * once, and tick calls updateButtons so that visibility, enablement and labels follow the latest
 * lobby JSON. Rendering draws the panels for the pre-lobby or in-lobby view, then the widgets on
 * top of them.
 */
package fenvivex.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import fenvivex.client.BingoSession;
import fenvivex.square.Board;
import fenvivex.square.Difficulty;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/** Make a two-word code, or type a friend's, then see who's in. */
public final class LobbyScreen extends Screen {
    /**
     * Width in pixels of the centred content column. left is derived from it so the panels and
     * upper buttons line up.
     */
    private static final int W = 340;
    /**
     * Number of recent chat messages drawn. It also sets how far above the chat box the chat lines
     * start.
     */
    private static final int CHAT_LINES = 4;

    private final @Nullable Screen parent;
    private EditBox codeBox;
    private EditBox chatBox;
    private Button createButton;
    private Button joinButton;
    private Button copyButton;
    private Button sizeButton;
    private Button modeButton;
    private Button shufflerButton;
    private Button minButton;
    private Button maxButton;
    private Button readyButton;
    private Button kickButton;
    private Button leaveButton;
    /**
     * Last failure or close message to show; null hides it. run clears it and then replaces it
     * with the call's result.
     */
    private @Nullable String error;
    /**
     * True while a create or join call is pending. It disables those two buttons so a second
     * request can't be started from them.
     */
    private boolean busy;
    /**
     * Top-left corner of the W-wide column, recomputed on each init so the layout follows the
     * window size.
     */
    private int left;
    private int top;

    public LobbyScreen(final @Nullable Screen parent) {
        super(Component.literal("Private match"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        final BingoSession session = BingoSession.get();
        session.refresh();
        this.left = (this.width - W) / 2;
        this.top = 36;

        // Before a lobby exists we offer create-or-join.
        final int half = (W - 8) / 2;
        this.createButton = this.addRenderableWidget(Button
            .builder(Component.literal("Make a lobby"), button -> this.run(session.createLobby()))
            .bounds(this.left + 6, this.top + 40, half - 12, 20)
            .tooltip(Tooltip.create(Component.literal(
                "You get a two-word code. Send it to a friend; it works for 10 minutes.")))
            .build());
        this.codeBox = this.addRenderableWidget(new EditBox(this.font,
            this.left + half + 14, this.top + 40, half - 70, 20, Component.literal("Code")));
        this.codeBox.setMaxLength(40);
        this.codeBox.setHint(Component.literal("WORD-WORD"));
        this.joinButton = this.addRenderableWidget(Button
            .builder(Component.literal("Join"), button -> this.join())
            .bounds(this.left + W - 52, this.top + 40, 46, 20)
            .build());
        // Copy sits beside the code in the header row and does nothing while there is no lobby.
        this.copyButton = this.addRenderableWidget(Button
            .builder(Component.literal("Copy"), button -> {
                final JsonObject lobby = session.lobby();
                if (lobby != null) {
                    this.minecraft.keyboardHandler.setClipboard(lobby.get("code").getAsString());
                }
            })
            .bounds(this.left + W - 50, this.top + 1, 44, 14)
            .tooltip(Tooltip.create(Component.literal("Copy the code to send it")))
            .build());

        // Settings, only active for the host.
        final int sy = this.top + 68;
        // bw is 107 px, which places three buttons at left+6, left+116 and left+226 with 3 px
        // gaps.
        final int bw = (W - 18) / 3;
        this.sizeButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> {
            final int step = this.minecraft.hasShiftDown() ? -1 : 1;
            // Sizes run from 1 to Board.MAX_SIZE and wrap. Shifting to zero-based before floorMod
            // and back afterwards sends a click at the maximum to 1, and a shift-click at 1 to the
            // maximum. A missing size reads as 0, so a plain click sends 1.
            this.setting("size", Math.floorMod(this.lobbyInt("size") - 1 + step, Board.MAX_SIZE) + 1);
        }).bounds(this.left + 6, sy, bw, 20)
            .tooltip(Tooltip.create(Component.literal("Board size: click for bigger, shift-click for smaller")))
            .build());
        this.modeButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> {
            final JsonObject changes = new JsonObject();
            // A missing or unknown mode counts as lockout, so the click sends separate unless the
            // mode is already separate.
            changes.addProperty("mode",
                "separate".equals(this.lobbyString("mode")) ? "lockout" : "separate");
            // The new value is only sent here; the label changes once updateButtons sees the
            // session's lobby reflect it.
            session.lobbySettings(changes);
        }).bounds(this.left + 9 + bw, sy, bw, 20)
            .tooltip(Tooltip.create(Component.literal(
                "Lockout: a square you claim is yours, more than half wins.\n"
                    + "Separate: same board, both can claim every square, first to fill the whole board wins (points x1.5).")))
            .build());
        this.shufflerButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> {
            final JsonObject changes = new JsonObject();
            changes.addProperty("shuffler", !this.lobbyBool("shuffler"));
            session.lobbySettings(changes);
        }).bounds(this.left + 12 + 2 * bw, sy, bw, 20).build());
        // Easiest and hardest tier of the board's squares.
        final int dw = (W - 16) / 2;
        this.minButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.range(true))
            .bounds(this.left + 6, sy + 23, dw, 20)
            .tooltip(Tooltip.create(Component.literal(
                "Easiest squares on the board. Click for harder, shift-click for easier.")))
            .build());
        this.maxButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.range(false))
            .bounds(this.left + 9 + dw, sy + 23, dw, 20)
            .tooltip(Tooltip.create(Component.literal(
                "Hardest squares on the board. Click for harder, shift-click for easier.")))
            .build());

        // Sits just above the Ready/Kick/Leave row.
        this.chatBox = this.addRenderableWidget(new EditBox(this.font,
            this.left + 6, this.height - 50, W - 12, 18, Component.literal("Chat")));
        this.chatBox.setMaxLength(200);
        this.chatBox.setHint(Component.literal("Chat (Enter to send)"));

        // The bottom row is anchored to the window centre rather than to left: 100 px buttons at
        // -154, -50 and +54, with 4 px gaps.
        final int by = this.height - 26;
        // Ready toggles, sending the opposite of this player's current flag from the lobby's ready
        // array.
        this.readyButton = this.addRenderableWidget(Button
            .builder(Component.literal("Ready"), button -> session.lobbyReady(!this.iAmReady()))
            .bounds(this.width / 2 - 154, by, 100, 20)
            .build());
        this.kickButton = this.addRenderableWidget(Button
            .builder(Component.literal("Kick"), button -> session.kick())
            .bounds(this.width / 2 - 50, by, 100, 20)
            .tooltip(Tooltip.create(Component.literal(
                "Send them back. Your code works again for 10 minutes.")))
            .build());
        // Back goes through onClose, so leaving the lobby and returning to the parent happen the
        // same way as on Escape.
        this.leaveButton = this.addRenderableWidget(Button
            .builder(Component.literal("Back"), button -> this.onClose())
            .bounds(this.width / 2 + 54, by, 100, 20)
            .build());
        // Sets visibility and labels immediately, so the first frame before any tick doesn't show
        // every widget.
        this.updateButtons();
    }

    /**
     * Marks the screen busy and clears the old message. On completion it stores the call's
     * message, where null means success and no error line is drawn.
     */
    private void run(final CompletableFuture<@Nullable String> call) {
        this.busy = true;
        this.error = null;
        call.thenAccept(message -> {
            this.busy = false;
            this.error = message;
        });
    }

    /**
     * Surrounding spaces are trimmed, and a blank code sends nothing.
     */
    private void join() {
        final String code = this.codeBox.getValue().trim();
        if (!code.isEmpty()) {
            this.run(BingoSession.get().joinLobby(code));
        }
    }

    /**
     * Wraps one integer setting in a changes object, the same shape the mode, shuffler and tier
     * buttons send.
     */
    private void setting(final String key, final int value) {
        final JsonObject changes = new JsonObject();
        changes.addProperty(key, value);
        BingoSession.get().lobbySettings(changes);
    }

    // Click steps a tier up, shift-click a tier down, wrapping around; the
    // other end moves along so the easiest never passes the hardest.
    private void range(final boolean min) {
        final int step = this.minecraft.hasShiftDown() ? -1 : 1;
        int lo = this.lobbyInt("minTier");
        int hi = this.lobbyInt("maxTier");
        if (min) {
            lo = Math.floorMod(lo - 1 + step, Difficulty.MAX) + 1;
            // Example: with easiest and hardest both at tier 2, a plain click on Easiest gives lo
            // 3 and pushes hi up to 3.
            hi = Math.max(hi, lo);
        } else {
            // Example: a shift-click on Hardest at tier 1 wraps hi to Difficulty.MAX and leaves lo
            // unchanged, since lo can't exceed it.
            hi = Math.floorMod(hi - 1 + step, Difficulty.MAX) + 1;
            lo = Math.min(lo, hi);
        }
        final JsonObject changes = new JsonObject();
        changes.addProperty("minTier", lo);
        // Both ends are always sent together, so an end that was pushed along is updated in the
        // same request.
        changes.addProperty("maxTier", hi);
        BingoSession.get().lobbySettings(changes);
    }

    private static @Nullable JsonObject lobby() {
        return BingoSession.get().lobby();
    }

    /**
     * With no lobby or a missing key this reads 0. lobbyString and lobbyBool fall back to "" and
     * false the same way.
     */
    private int lobbyInt(final String key) {
        final JsonObject lobby = lobby();
        return lobby != null && lobby.has(key) ? lobby.get(key).getAsInt() : 0;
    }

    private String lobbyString(final String key) {
        final JsonObject lobby = lobby();
        return lobby != null && lobby.has(key) ? lobby.get(key).getAsString() : "";
    }

    private boolean lobbyBool(final String key) {
        final JsonObject lobby = lobby();
        return lobby != null && lobby.has(key) && lobby.get(key).getAsBoolean();
    }

    /**
     * Slot 0 is the host. "you" holds this client's slot, which iAmReady also uses to index the
     * ready array.
     */
    private static boolean isHost() {
        final JsonObject lobby = lobby();
        return lobby != null && lobby.get("you").getAsInt() == 0;
    }

    private boolean iAmReady() {
        final JsonObject lobby = lobby();
        return lobby != null && lobby.getAsJsonArray("ready").get(lobby.get("you").getAsInt()).getAsBoolean();
    }

    private void updateButtons() {
        final BingoSession session = BingoSession.get();
        final JsonObject lobby = lobby();
        final boolean inLobby = lobby != null;
        final boolean host = isHost();
        final boolean signedIn = session.matchmaker.loggedIn();

        // Whether a lobby exists decides which set is shown: the create/join widgets or the
        // in-lobby widgets.
        this.createButton.visible = !inLobby;
        this.codeBox.visible = !inLobby;
        this.joinButton.visible = !inLobby;
        this.createButton.active = signedIn && !this.busy;
        // Join also needs a non-blank code, matching the check that join itself makes.
        this.joinButton.active = signedIn && !this.busy && !this.codeBox.getValue().isBlank();

        for (final Button button : new Button[]{this.copyButton, this.sizeButton, this.modeButton,
            this.shufflerButton, this.minButton, this.maxButton, this.readyButton}) {
            button.visible = inLobby;
        }
        this.chatBox.visible = inLobby;
        // Kick shows only to the host once a guest has joined. inLobby is tested first, so lobby
        // is never dereferenced when null.
        this.kickButton.visible = inLobby && host && lobby.has("guest");
        this.leaveButton.setMessage(Component.literal(inLobby ? "Leave" : "Back"));
        // Returning here keeps the labels below from reading a lobby that doesn't exist; the
        // hidden buttons keep their old text.
        if (!inLobby) {
            return;
        }

        for (final Button button : new Button[]{this.sizeButton, this.modeButton, this.shufflerButton,
            this.minButton, this.maxButton}) {
            // Guests can see the settings but can't change them.
            button.active = host;
        }
        final int size = this.lobbyInt("size");
        this.sizeButton.setMessage(Component.literal("Size: " + size + "\u00d7" + size));
        this.modeButton.setMessage(Component.literal(
            "separate".equals(this.lobbyString("mode")) ? "Mode: Separate" : "Mode: Lockout"));
        // Only clickable when both players have Global Shuffler.
        final boolean canShuffler = this.lobbyBool("canShuffler");
        this.shufflerButton.active = host && canShuffler;
        this.shufflerButton.setMessage(Component.literal(
            "Shuffler: " + (this.lobbyBool("shuffler") ? "On" : "Off")));
        this.shufflerButton.setTooltip(Tooltip.create(Component.literal(canShuffler
            ? "Global Shuffler in both worlds; boards can also ask for shuffler-only squares"
            : "Both players need Global Shuffler installed")));
        final Difficulty lo = Difficulty.of(this.lobbyInt("minTier"));
        final Difficulty hi = Difficulty.of(this.lobbyInt("maxTier"));
        this.minButton.setMessage(
            Component.literal("Easiest: ").append(Component.literal(lo.title).withColor(lo.color)));
        this.maxButton.setMessage(
            Component.literal("Hardest: ").append(Component.literal(hi.title).withColor(hi.color)));

        // Readiness needs a guest in the lobby.
        this.readyButton.active = lobby.has("guest");
        // Once this player is ready, the button offers "Not ready", because a click sends the
        // inverse.
        this.readyButton.setMessage(this.iAmReady() ? Component.literal("Not ready")
            : Component.literal("Ready").withColor(0xFF55FF55));
    }

    @Override
    public boolean keyPressed(final KeyEvent input) {
        final boolean enter = input.key() == 40 || input.key() == 88;
        // Enter in the focused chat box sends the text and clears the box; returning true keeps
        // the key from other handlers. The chat box is visible only inside a lobby and the code
        // box only outside one, so at most one branch applies.
        if (enter && this.chatBox.visible && this.chatBox.isFocused()) {
            BingoSession.get().lobbyChat(this.chatBox.getValue());
            this.chatBox.setValue("");
            return true;
        }
        // Enter in the code box joins, the same as pressing Join.
        if (enter && this.codeBox.visible && this.codeBox.isFocused()) {
            this.join();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void tick() {
        final BingoSession session = BingoSession.get();
        // A pending close reason becomes the error line. Any reason other than kicked or expired
        // is shown as the host closing the lobby.
        final String closed = session.takeLobbyClosed();
        if (closed != null) {
            this.error = switch (closed) {
                case "kicked" -> "You were removed from the lobby";
                case "expired" -> "The code ran out (10 minutes); make a new one";
                default -> "The host closed the lobby";
            };
        }

        // The lobby has become a real match and we're in its world: close.
        if (session.match() != null && !session.match().practice && session.lobby() == null
            && session.inMatchWorld()) {
            // Clearing the screen directly, rather than through onClose, skips leaveLobby and the
            // return to the parent.
            this.minecraft.gui.setScreen(null);
            return;
        }
        // Runs every tick because lobby changes arrive through the session, not through this
        // screen.
        this.updateButtons();
    }

    @Override
    public void onClose() {
        // The leave request is sent before the parent screen is restored.
        BingoSession.get().leaveLobby();
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // If Ui.safely returns false, only the base screen rendering runs, so the widgets are
        // still drawn without the bingo panels.
        if (!Ui.safely(this.getClass().getSimpleName(), () -> {
            this.extractBingo(graphics, mouseX, mouseY, partialTick);
        })) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void extractBingo(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final BingoSession session = BingoSession.get();
        final JsonObject lobby = lobby();
        // Subtitle priority: not signed in first, then no lobby, then host or guest.
        final String subtitle = !session.matchmaker.loggedIn() ? "Connecting to the bingo server..."
            : lobby == null ? "Play a friend with a code"
            : isHost() ? "You're the host: pick the settings" : "The host picks the settings";
        Ui.header(graphics, this.font, this.width, "Private match", subtitle, Ui.MUTED);

        // Before a lobby exists, only the two create/join panels and any error are drawn beneath
        // the widgets.
        if (lobby == null) {
            final int half = (W - 8) / 2;
            Ui.panel(graphics, this.font, this.left, this.top, half, 72, "Make a lobby");
            graphics.text(this.font, "Get a code for a friend", this.left + 6, this.top + 20, Ui.FAINT);
            Ui.panel(graphics, this.font, this.left + half + 8, this.top, half, 72, "Join a friend");
            graphics.text(this.font, "Type the code they sent", this.left + half + 14, this.top + 20, Ui.FAINT);
            if (this.error != null) {
                graphics.centeredText(this.font, this.error, this.width / 2, this.top + 80, Ui.ERROR);
            }
            // The base call draws the widgets after the panels so that they sit on top.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            return;
        }

        final String code = lobby.get("code").getAsString();
        graphics.text(this.font, "Code:", this.left + 6, this.top + 4, Ui.MUTED);
        graphics.text(this.font, code, this.left + 6 + this.font.width("Code: "), this.top + 4, Ui.GOLD);
        // How long until the code stops working.
        final long expires = lobby.has("expiresAt") ? lobby.get("expiresAt").getAsLong() : 0;
        if (expires > 0) {
            // The server's expiry goes through matchmaker.toLocal before it is compared with the
            // local clock. It is clamped at zero so a lapsed code never shows negative time. The
            // text is right-aligned to end 56 px before the column edge, clear of Copy.
            final long remaining = Math.max(0, session.matchmaker.toLocal(expires) - System.currentTimeMillis());
            final String text = "works for " + BoardRenderer.clock(remaining);
            graphics.text(this.font, text, this.left + W - 56 - this.font.width(text),
                this.top + 4, Ui.FAINT);
        }

        final int cardW = (W - 8) / 2;
        final int cy = this.top + 18;
        // Slot 0 of the ready array is the host and slot 1 is the guest.
        final boolean[] ready = {lobby.getAsJsonArray("ready").get(0).getAsBoolean(),
            lobby.getAsJsonArray("ready").get(1).getAsBoolean()};
        this.card(graphics, lobby.getAsJsonObject("host"), this.left, cy, cardW, ready[0], "Host");
        final JsonObject guest = lobby.has("guest") ? lobby.getAsJsonObject("guest") : null;
        // Without a guest an empty panel waits in the guest's place.
        if (guest != null) {
            this.card(graphics, guest, this.left + cardW + 8, cy, cardW, ready[1], "Guest");
            final JsonObject h2h = lobby.getAsJsonObject("h2h");
            // Head-to-head record as host wins against guest wins, with draws appended only when
            // there are any, e.g. "3 - 1  (2 draws)".
            final String record = h2h.get("host").getAsInt() + " - " + h2h.get("guest").getAsInt()
                + (h2h.get("draws").getAsInt() > 0 ? "  (" + h2h.get("draws").getAsInt() + " draws)" : "");
            graphics.centeredText(this.font, record, this.width / 2, cy + 40, Ui.MUTED);
        } else {
            Ui.panel(graphics, this.font, this.left + cardW + 8, cy, cardW, 36, null);
            graphics.text(this.font, "Waiting for someone to join...", this.left + cardW + 14, cy + 14, Ui.FAINT);
        }

        // With 4 lines, the chat starts 92 px above the bottom and ends just above the chat box at
        // height-50.
        final int chatY = this.height - 52 - CHAT_LINES * 10;
        final JsonArray lines = lobby.getAsJsonArray("chat");
        // Only the last CHAT_LINES messages are drawn, oldest first. With 6 messages, first is 2
        // and indices 2 to 5 go to rows 0 to 3.
        final int first = Math.max(0, lines.size() - CHAT_LINES);
        for (int i = first; i < lines.size(); i++) {
            final JsonElement e = lines.get(i);
            final String line = e.getAsJsonObject().get("from").getAsString() + ": "
                + e.getAsJsonObject().get("text").getAsString();
            // Each line is cut to the column's inner width, not wrapped.
            graphics.text(this.font, this.font.plainSubstrByWidth(line, W - 12),
                this.left + 6, chatY + (i - first) * 10, Ui.MUTED);
        }

        if (this.error != null) {
            // Inside a lobby the error sits 12 px above the chat lines.
            graphics.centeredText(this.font, this.error, this.width / 2, chatY - 12, Ui.ERROR);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a 36 px player panel holding the face, name, streak badge, rank icon with points, and
     * a ready or role label; a ready player also gets an outline.
     */
    private void card(final GuiGraphicsExtractor graphics, final JsonObject player, final int x, final int y,
                      final int w, final boolean ready, final String role) {
        Ui.panel(graphics, this.font, x, y, w, 36, null);
        if (ready) {
            graphics.outline(x, y, w, 36, 0xFF55FF55);
        }
        PlayerFaceExtractor.extractRenderState(graphics,
            ResolvableProfile.createUnresolved(UUID.fromString(player.get("uuid").getAsString())),
            x + 4, y + 2, 32);
        final String name = player.get("name").getAsString();
        final int streak = player.has("streak") ? player.get("streak").getAsInt() : 0;
        final int tx = x + 40;
        // The name is cut to leave room for the face (40 px in) and the right-aligned streak
        // badge.
        graphics.text(this.font, this.font.plainSubstrByWidth(name, w - 46 - Streaks.width(this.font, streak)),
            tx, y + 4, Ui.TEXT);
        Streaks.badge(graphics, this.font, streak, x + w - 4 - Streaks.width(this.font, streak), y);
        final long points = player.get("rating").getAsLong();
        final Ranks.Rank rank = Ranks.of(points);
        // The rank badge next to the points.
        Ranks.icon(graphics, rank, tx, y + 15);
        graphics.text(this.font, Ranks.points(points) + " pts", tx + 18, y + 19, Ui.GOLD);
        // Once a player is ready, "Ready" replaces the role label.
        final String state = ready ? "Ready" : role;
        graphics.text(this.font, state, x + w - 4 - this.font.width(state), y + 25,
            ready ? 0xFF55FF55 : Ui.FAINT);
    }
}
