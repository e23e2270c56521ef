package fenvivex.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import fenvivex.Loaded;
import fenvivex.helper.Helper;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Pool;
import fenvivex.square.Square;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client as the launcher starts it, once for the test JVM: a game folder whose config points the matchmaker at a
 * loopback port where nothing listens, both entrypoints run, the title screen open.
 */
final class Client {
    static final Path DIR;
    static final Minecraft MC;

    static {
        try {
            DIR = Files.createTempDirectory("bingo-client");
            int port;
            // Binds a free port and closes it at once, so the config names a loopback port where
            // nothing listens.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
            Files.createDirectories(DIR.resolve("config"));
            Files.writeString(DIR.resolve("config/minecraft-bingo.json"), "{\"server\": \"http://127.0.0.1:" + port + "\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The game folder is set before either entrypoint runs, so both see this config.
        FabricLoader.getInstance().setGameDir(DIR);
        Loaded.init();
        MC = new Minecraft(DIR, "Alex");
        new FenviVexClient().onInitializeClient();
        MC.gui.setScreen(new TitleScreen());
    }

    private Client() {}

    /** Runs the start above, before a test touches the client's settings. */
    static void init() {}

    /** Out of any world and match, on the title screen, with chat, toasts and saves cleared. */
    static void reset() {
        // The match and its results are left before disconnecting, so neither carries into the
        // next test.
        BingoSession.get().forfeit();
        BingoSession.get().leaveResults();
        MC.disconnectFromWorld(Component.literal("test over"));
        Helper.setEnabled(false);
        // Ticks before the title screen is set, so whatever the disconnect opened is replaced.
        tick(2);
        MC.gui.setScreen(new TitleScreen());
        MC.gui.hud.getChat().messages.clear();
        MC.gui.hud.overlay = null;
        MC.gui.toastManager().added.clear();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) MC.tick();
    }

    static Screen screen() {
        return MC.gui.screen();
    }

    static AbstractWidget widget(String label) {
        // Only visible widgets with this exact label match; the first wins, and the failure lists
        // the frame's text.
        return screen().children().stream().filter(w -> w.visible && w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " in " + text()));
    }

    static void click(String label) {
        click(widget(label), false);
    }

    static void click(AbstractWidget w, boolean shift) {
        // Left-clicks the widget's centre; e.g. x 10 and width 40 click at x 30.
        MC.click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2, 0, shift);
    }

    /** The text of a fresh frame. */
    static String text() {
        var frame = MC.render();
        return String.join(" | ", frame.texts) + " | " + String.join(" / ", frame.tooltip());
    }

    static List<String> chat() {
        return MC.gui.hud.getChat().messages.stream().map(Component::getString).toList();
    }

    static ActiveMatch match() {
        return BingoSession.get().match();
    }

    static ServerPlayer player() {
        // The first player on the integrated server; throws when nobody has joined.
        return MC.getSingleplayerServer().getPlayerList().getPlayers().getFirst();
    }

    /** Opens the Bingo menu from the title screen, picks a size ("∞" or "3×3") and presses Play. */
    static void play(String size) {
        reset();
        click("Minecraft Bingo");
        click(size);
        // The ∞ size leads to Play endless, any fixed size to Play solo.
        click(size.equals("∞") ? "Play endless" : "Play solo");
    }

    /** The clock as the helper's spawn check sets it, then the countdown run out at once. */
    static void start(long clockMillis) {
        match().setClock(clockMillis);
        // A tick applies the clock; a countdown that began a millisecond ago has run out by the
        // next tick.
        tick(1);
        match().startCountdown(System.currentTimeMillis() - 1);
        tick(1);
    }

    /** The first pool square of this kind that can be played in this mode. */
    static int find(Square.Kind kind, Square.Mode mode) {
        return find(kind, mode, 0);
    }

    /** The nth such square, from 0. */
    static int find(Square.Kind kind, Square.Mode mode, int nth) {
        List<Square> pool = Pool.squares();
        for (int i = 0; i < pool.size(); i++) {
            Square s = pool.get(i);
            boolean ok = switch (mode) {
                // Charged squares are never picked for OBTAIN.
                case OBTAIN -> s.obtainable(false) && !s.charged();
                case MINE -> s.minable(false);
                case TOUCH -> s.touchable(false);
            };
            // nth counts down only on matching squares, so nth 2 returns the third match.
            if (s.kind() == kind && ok && nth-- == 0) return i;
        }
        throw new AssertionError("no " + kind + " " + mode + " square in the pool");
    }

    /** Puts these squares, in these modes, on the current match's board (the rest keep theirs). */
    static void board(Object... squaresAndModes) {
        ActiveMatch m = match();
        // Works on copies; the pairs fill slots from 0 and the rest keep their squares and modes.
        int[] board = m.board.clone();
        Square.Mode[] modes = m.modes.clone();
        for (int i = 0; i < squaresAndModes.length / 2; i++) {
            // Arguments alternate pool index then Mode; an odd trailing argument is ignored.
            board[i] = (Integer) squaresAndModes[2 * i];
            modes[i] = (Square.Mode) squaresAndModes[2 * i + 1];
        }
        // Every owner becomes NOBODY, so kept squares lose their claims too.
        int[] owners = new int[board.length];
        java.util.Arrays.fill(owners, ActiveMatch.NOBODY);
        m.restoreEndless(board, modes, owners, m.endlessDone(), m.endlessBoards(), 0);
    }
}
