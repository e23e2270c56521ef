/*
 * Lists the player's friends, friend requests, recent opponents and blocked players from one JSON
 * object kept by BingoSession, with buttons on each row that send actions to the bingo server.
 * tick updates the top controls and rebuilds the row buttons only when a fingerprint of the JSON,
 * tab, scroll and pending confirmation differs from builtFrom; setting builtFrom to an empty
 * string forces that rebuild. extractBingo then draws each visible row from rows and places the
 * rank beside the buttons that rebuild laid out. Server replies arrive through futures and land in
 * message and messageColor, which the header shows in place of the default subtitle.
 */
package fenvivex.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import fenvivex.client.BingoSession;
import fenvivex.client.BingoSettings;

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

/** The friends list on the bingo server: befriend players, track who is online, challenge them. */
public final class FriendsScreen extends Screen {
    private static final int W = 360;
    /**
     * rebuild and extractBingo both place rows at listTop plus their index on the page times
     * ROW_H, so buttons and text stay in line.
     */
    private static final int ROW_H = 22;

    /**
     * Tab keys double as property names in the friends JSON, read directly by rebuild for every
     * tab except requests.
     */
    private static final String[] TABS = {"friends", "requests", "recent", "blocked"};
    private final @Nullable Screen parent;
    private int tab;
    private int scroll;
    private EditBox nameBox;
    private Button addButton;
    private Button offlineButton;
    private final Button[] tabButtons = new Button[TABS.length];
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Fingerprint of what the row buttons were last built from; see tick.
     */
    private String builtFrom = "";
    /**
     * Holds every row of the current tab, not just the visible ones, so scroll limits and the page
     * counter use the full count.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    private @Nullable String message;
    private int messageColor = Ui.MUTED;
    /** "uuid:action" of a row whose destructive step is waiting for its confirming second click. */
    private @Nullable String confirm;

    private int left;
    private int listTop;
    private int visibleRows;

    public FriendsScreen(@Nullable Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        BingoSession session = BingoSession.get();
        // Asks the session to fetch the list again; while friends() is null the list shows an
        // ellipsis.
        session.refreshFriends();
        left = (width - W) / 2;
        int top = 36;
        nameBox = addRenderableWidget(new EditBox(font, left, top, 200, 20, Component.literal("Name")));
        // Names are capped at 16 characters.
        nameBox.setMaxLength(16);
        nameBox.setHint(Component.literal("Player name"));
        addButton = addRenderableWidget(Button.builder(Component.literal("Add friend"), b -> add())
            .bounds(left + W - 156, top, 76, 20).build());
        offlineButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            JsonObject f = session.friends();
            // Toggles against the server's current value; with no data yet it turns appearing
            // offline on.
            session.appearOffline(f == null || !f.get("appearOffline").getAsBoolean());
        }).bounds(left + W - 76, top, 76, 20)
            .tooltip(Tooltip.create(Component.literal("Appear offline: your friends see you as offline and can't challenge you")))
            .build());
        // Four tabs share the width with 3-pixel gaps: (360 - 9) / 4 = 87 wide each, stepping by
        // 90 and ending at 357.
        int tw = (W - 9) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int t = i;
            // Switching tabs resets scroll and any pending confirmation and clears builtFrom, so
            // the next tick rebuilds.
            tabButtons[i] = addRenderableWidget(Button.builder(Component.empty(), b -> {
                tab = t;
                scroll = 0;
                builtFrom = "";
                confirm = null;
            }).bounds(left + i * (tw + 3), top + 24, tw, 18).build());
        }
        listTop = top + 46;
        // Rows that fit between the list top and the Done button, at least one; a 240-high window
        // gives (240 - 34 - 82) / 22 = 5.
        visibleRows = Math.max(1, (height - 34 - listTop) / ROW_H);
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(width / 2 - 75, height - 26, 150, 20).build());
        // init lays the widgets out again, so the rows are rebuilt at once against the new left,
        // listTop and visibleRows.
        builtFrom = "";
        tick();
    }

    private void add() {
        String name = nameBox.getValue().trim();
        // Blank input sends nothing.
        if (name.isEmpty()) return;
        // The future completes with an error text, or null on success; only success clears the
        // box.
        BingoSession.get().friendAction("/friends/request", "name", name).thenAccept(error -> {
            message = error != null ? error : "Friend request sent to " + name;
            messageColor = error != null ? Ui.ERROR : 0xFF55FF55;
            if (error == null) nameBox.setValue("");
        });
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Either of these two key codes in the name box sends the request and consumes the key.
        if (nameBox.isFocused() && (event.key() == 40 || event.key() == 88)) {
            add(); // Enter
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Clamped to the last full page: with 8 rows and 5 visible, scroll stays within 0 to 3,
        // and one wheel step up moves back one row.
        int max = Math.max(0, rows.size() - visibleRows);
        int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        // A changed scroll clears builtFrom so tick rebuilds the row buttons in their new places.
        if (next != scroll) { scroll = next; builtFrom = ""; }
        return true;
    }

    @Override
    public void tick() {
        BingoSession session = BingoSession.get();
        JsonObject f = session.friends();
        // Adding needs a server login and some text, checked again every tick as the user types.
        addButton.active = session.matchmaker.loggedIn() && !nameBox.getValue().isBlank();
        boolean offline = f != null && f.get("appearOffline").getAsBoolean();
        offlineButton.setMessage(Component.literal(offline ? "Offline: On" : "Offline: Off"));
        // The Requests tab counts only incoming requests.
        int requests = f == null ? 0 : f.getAsJsonArray("requestsIn").size();
        String[] labels = {"Friends", requests > 0 ? "Requests (" + requests + ")" : "Requests", "Recent", "Blocked"};
        for (int i = 0; i < TABS.length; i++) {
            tabButtons[i].setMessage(Component.literal(labels[i]));
            tabButtons[i].active = i != tab;
        }
        // Fingerprint of everything the row buttons depend on; because confirm is part of it, a
        // first click on a confirm button rebuilds that button as Sure?.
        String from = (f == null ? "" : f.toString()) + tab + ":" + scroll + ":" + confirm;
        if (from.equals(builtFrom)) return;
        builtFrom = from;
        rebuild(f);
    }

    private void rebuild(@Nullable JsonObject f) {
        // Old row buttons are removed from the screen before new ones are made, so rows never
        // stack.
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();
        rows.clear();
        if (f == null) return;
        switch (TABS[tab]) {
            case "requests" -> {
                for (JsonElement e : f.getAsJsonArray("requestsIn")) {
                    // Copied before tagging so the kind property never lands in the session's
                    // object, whose text is part of the fingerprint.
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("kind", "in");
                    rows.add(o);
                }
                for (JsonElement e : f.getAsJsonArray("requestsOut")) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("kind", "out");
                    rows.add(o);
                }
            }
            default -> {
                for (JsonElement e : f.getAsJsonArray(TABS[tab])) rows.add(e.getAsJsonObject());
            }
        }
        // Clamped again because the list may have shrunk since the last scroll; max(0, ...) covers
        // lists shorter than a page.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows));
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows); i++) {
            JsonObject row = rows.get(i);
            // Buttons sit 2 pixels below the row top; extractBingo finds a row's buttons by this
            // exact y, so both offsets must match.
            int y = listTop + (i - scroll) * ROW_H + 2;
            List<Button> buttons = new ArrayList<>();
            String uuid = row.get("uuid").getAsString();
            String name = row.get("name").getAsString();
            switch (TABS[tab]) {
                case "friends" -> {
                    buttons.add(challengeButton(uuid, name, row));
                    buttons.add(confirmButton(uuid, "remove", "Remove", "Unfriend " + name, "/friends/remove"));
                }
                case "requests" -> {
                    if (row.get("kind").getAsString().equals("in")) {
                        buttons.add(actionButton("Accept", "/friends/accept", uuid, name + " is now your friend"));
                        buttons.add(actionButton("Decline", "/friends/remove", uuid, null));
                        buttons.add(confirmButton(uuid, "block", "Block", "Block " + name
                            + " (they can't friend or challenge you)", "/block"));
                    } else {
                        buttons.add(actionButton("Cancel", "/friends/remove", uuid, null));
                    }
                }
                case "recent" -> {
                    buttons.add(challengeButton(uuid, name, row));
                    if (!row.get("friend").getAsBoolean()) {
                        buttons.add(actionButton("Add", "/friends/request", uuid, "Friend request sent to " + name));
                    }
                    buttons.add(confirmButton(uuid, "block", "Block", "Block " + name
                        + " (they can't friend or challenge you; the queue can still pair you)", "/block"));
                }
                case "blocked" -> buttons.add(actionButton("Unblock", "/unblock", uuid, null));
            }
            // Buttons are placed right to left from the panel's right edge with 2-pixel gaps, so
            // the first in the list ends up leftmost.
            int x = left + W;
            for (int b = buttons.size() - 1; b >= 0; b--) {
                Button button = buttons.get(b);
                x -= button.getWidth() + 2;
                button.setPosition(x, y);
                rowButtons.add(addRenderableWidget(button));
            }
        }
    }

    private Button actionButton(String label, String path, String uuid, @Nullable String done) {
        return Button.builder(Component.literal(label), b ->
            BingoSession.get().friendAction(path, "uuid", uuid).thenAccept(error -> {
                // A null done text on success clears the message, and the header falls back to its
                // default subtitle.
                message = error != null ? error : done;
                messageColor = error != null ? Ui.ERROR : 0xFF55FF55;
            })
        ).size(font.width(label) + 12, 18).build();
    }

    /** Removing or blocking takes a second click: the first click only asks. */
    private Button confirmButton(String uuid, String what, String label, String tooltip, String path) {
        // Decided when the button is built, which holds because any change to confirm forces a
        // rebuild through the fingerprint.
        boolean asking = (uuid + ":" + what).equals(confirm);
        // Sized for the wider of its label and Sure?, so the button keeps its width when the label
        // swaps.
        return Button.builder(Component.literal(asking ? "Sure?" : label), b -> {
            if (asking) {
                confirm = null;
                BingoSession.get().friendAction(path, "uuid", uuid).thenAccept(error -> {
                    // On success error is null, which clears any earlier message.
                    message = error;
                    messageColor = Ui.ERROR;
                });
            } else {
                confirm = uuid + ":" + what;
            }
        }).size(Math.max(font.width(label), font.width("Sure?")) + 12, 18)
            .tooltip(Tooltip.create(Component.literal(tooltip))).build();
    }

    private Button challengeButton(String uuid, String name, JsonObject row) {
        Button b = Button.builder(Component.literal("Challenge"), button ->
            BingoSession.get().challenge(uuid).thenAccept(error -> {
                if (error != null) {
                    message = error;
                    messageColor = Ui.ERROR;
                } else {
                    // Success opens the lobby with this screen as its parent.
                    minecraft.gui.setScreen(new LobbyScreen(this));
                }
            })
        ).size(font.width("Challenge") + 12, 18)
            .tooltip(Tooltip.create(Component.literal("Open a private lobby and send " + name
                + " a toast to join (they press J)"))).build();
        // Challenging needs the row not to be listed offline and this player not to be in a match;
        // both are read when the row is rebuilt.
        b.active = !"offline".equals(row.get("status").getAsString()) && BingoSession.get().match() == null;
        return b;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!Ui.safely(getClass().getSimpleName(), () -> extractBingo(g, mouseX, mouseY, partialTick)))
            super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void extractBingo(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        BingoSession session = BingoSession.get();
        // An endless board size is shown and looked up as 5, both in the subtitle and in each
        // row's rating.
        int size = BingoSettings.boardSize() == BingoSession.ENDLESS ? 5 : BingoSettings.boardSize();
        String subtitle = message != null ? message
            : session.matchmaker.loggedIn()
                ? "Ranks and points are for " + size + "\u00D7" + size + " (the size picked in the menu)"
                : "Connecting to the bingo server...";
        Ui.header(g, font, width, "Friends", subtitle, message != null ? messageColor : Ui.MUTED);

        int listH = visibleRows * ROW_H + 4;
        Ui.panel(g, font, left, listTop - 2, W, listH, null);

        // friends() being null means nothing has arrived yet; an empty tab gets a hint text
        // instead.
        if (session.friends() == null) {
            g.text(font, "...", left + 8, listTop + 6, Ui.FAINT);
        } else if (rows.isEmpty()) {
            String empty = switch (TABS[tab]) {
                case "friends" -> "No friends yet. Type a name above and press Add friend.";
                case "requests" -> "No friend requests";
                case "recent" -> "Nobody played yet: your last 10 opponents show up here";
                default -> "Nobody blocked";
            };
            g.text(font, empty, left + 8, listTop + 6, Ui.FAINT);
        }
        long now = System.currentTimeMillis();
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows); i++) {
            JsonObject row = rows.get(i);
            int y = listTop + (i - scroll) * ROW_H;
            // Separator lines go between rows, not above the first visible one.
            if (i > scroll) g.fill(left + 4, y, left + W - 4, y + 1, 0x20FFFFFF);
            int x = left + 4;
            PlayerFaceExtractor.extractRenderState(
                g, ResolvableProfile.createUnresolved(
                    UUID.fromString(row.get("uuid").getAsString())), x, y + 3, 16);
            String status = row.get("status").getAsString();
            int dot = switch (status) {
                case "online" -> 0xFF55FF55;
                case "match" -> 0xFFFFC14D;
                default -> 0xFF6A707A;
            };
            // The status dot overlaps the bottom-right corner of the 16-pixel face.
            g.fill(x + 13, y + 14, x + 17, y + 18, dot);
            x += 20;
            String name = row.get("name").getAsString();
            g.text(font, name, x, y + 3, Ui.TEXT);
            int streak = row.get("streak").getAsInt();
            int nx = x + font.width(name) + 2;
            if (streak > 0) {
                Streaks.icon(g, streak, nx, y - 1);
                g.text(font, String.valueOf(streak), nx + 17, y + 3, Ui.GOLD);
            }
            String sub = status.equals("match") ? "In a match" : status.equals("online") ? "Online" : "Offline";
            if (row.has("wins")) {
                sub += "  \u00B7  " + row.get("wins").getAsInt() + "W " + row.get("losses").getAsInt()
                    + "L " + row.get("draws").getAsInt() + "D";
            }
            if (row.has("lastPlayed") && row.get("lastPlayed").getAsLong() > 0) {
                // The server timestamp is turned into local time through the matchmaker before
                // being measured against the local clock.
                sub += "  \u00B7  " + ago(now - session.matchmaker.toLocal(row.get("lastPlayed").getAsLong()));
            }
            // Request rows replace the whole status line with the direction of the request.
            if (TABS[tab].equals("requests")) {
                sub = row.get("kind").getAsString().equals("in") ? "Wants to be your friend" : "Waiting for them to accept";
            }
            g.text(font, sub, x, y + 12, Ui.FAINT);
            // Rating for the chosen board size, keyed by its number as a string.
            long points = row.getAsJsonObject("ratings").get(String.valueOf(size)).getAsLong();
            int buttonsLeft = left + W;
            // Finds this row's leftmost button by the y that rebuild gave it, so the points sit
            // just left of it.
            for (Button b : rowButtons) {
                if (b.getY() == y + 2) buttonsLeft = Math.min(buttonsLeft, b.getX());
            }
            String pts = Ranks.points(points);
            int px = buttonsLeft - 6 - font.width(pts);
            Ranks.icon(g, Ranks.of(points), px - 18, y + 3);
            g.text(font, pts, px, y + 7, Ui.GOLD);
        }
        // Page counter, shown only when the list is longer than a page, such as 1-5 of 8 (scroll).
        if (rows.size() > visibleRows) {
            g.text(font, (scroll + 1) + "-" + Math.min(rows.size(), scroll + visibleRows) + " of " + rows.size()
                    + " (scroll)", left + 2, listTop + listH, Ui.FAINT);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** How long ago a match was played, in minutes, hours or days; negative times count as just now. */
    static String ago(long millis) {
        // Whole minutes, rounded down: 90 minutes gives 1h, and hours run up to 47 before 2880
        // minutes switches to 2d.
        long m = Math.max(0, millis) / 60_000;
        if (m < 1) return "played just now";
        if (m < 60) return "played " + m + "m ago";
        if (m < 48 * 60) return "played " + m / 60 + "h ago";
        return "played " + m / 1440 + "d ago";
    }
}
