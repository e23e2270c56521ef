package fenvivex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import fenvivex.FenviVex;
import fenvivex.client.net.Matchmaker;
import fenvivex.client.ui.BingoMenuScreen;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Board;
import fenvivex.square.Pool;
import fenvivex.square.Square;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;

/**
 * Endless can be set down and picked up again later. Three save slots: at
 * save-and-quit the live match is snapshotted into its world folder as
 * {@code bingo-endless.json}, and the folder moves to
 * {@code bingosave-<slot>} once the server has closed.
 */
public final class EndlessSaves {
	public static final int SLOTS = 3;
	private static final String FOLDER = "bingosave-";
	private static final String FILE = "bingo-endless.json";
	private static final long CONFIRM_MS = 30_000;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private EndlessSaves() {}

	/**
	 * Gson-serialised record of one saved run; field names are the JSON keys, so renaming one
	 * breaks existing saves.
	 */
	private static final class Data {
		int size;
		boolean blackout;
		int done;
		int boards;
		long playedMillis;
		long savedAt;
		String poolHash;
		int[] board;
		String[] modes;
		int[] owners;
		long seed;
		boolean shuffler;
		String name;
		int color;
	}

	/** A save read from a slot. */
	public static final class Save {
		public final int slot;
		private final Data data;
		private @Nullable ActiveMatch preview;

		private Save(int slot, Data data) {
			this.slot = slot;
			this.data = data;
		}

		public int size() { return data.size; }
		public boolean blackout() { return data.blackout; }
		public int done() { return data.done; }
		public int boards() { return data.boards; }
		public long playedMillis() { return data.playedMillis; }
		public long savedAt() { return data.savedAt; }

		public String label() {
			return data.size + "×" + data.size
					+ (data.size == 1 ? "" : data.blackout ? " Blackout" : " Half");
		}

		/** An ActiveMatch rebuilt from the record, for previewing. */
		public ActiveMatch preview() {
			// Built once and cached with empty world id, so a preview never points at a real
			// world.
			if (preview == null) preview = toMatch("preview", "");
			return preview;
		}

		private ActiveMatch toMatch(String id, String worldId) {
			Data d = data;
			// A fresh board seed is drawn each time, so only the stored squares below reproduce
			// the exact board.
			ActiveMatch m = ActiveMatch.endless(id, worldId, d.seed, Board.newSeed(),
					d.size, d.blackout, d.name, d.color, d.shuffler);
			int[] board = d.board;
			Square.Mode[] modes = null;
			// Squares are restored only if the pool is unchanged and all arrays match the board's
			// size; otherwise the run resumes with counts but a new board.
			boolean sameSquares = Pool.hash().equals(d.poolHash) && board != null && d.modes != null && d.owners != null
					&& board.length == m.squares() && d.modes.length == board.length && d.owners.length == board.length;
			if (sameSquares) {
				modes = new Square.Mode[board.length];
				for (int i = 0; i < board.length; i++) {
					// An index outside the pool or an unknown mode name also falls back to a new
					// board.
					if (board[i] < 0 || board[i] >= Pool.squares().size()) { sameSquares = false; break; }
					try {
						modes[i] = Square.Mode.valueOf(d.modes[i]);
					} catch (IllegalArgumentException e) { sameSquares = false; break; }
				}
			}
			m.restoreEndless(sameSquares ? board : null, sameSquares ? modes : null,
					sameSquares ? d.owners : null, d.done, d.boards, d.playedMillis);
			return m;
		}
	}

	private static Path base() {
		return Minecraft.getInstance().getLevelSource().getBaseDir();
	}

	private static String folder(int slot) { return FOLDER + slot; }

	/** The save in a slot (null if empty). Unreadable saves count as empty. */
	public static @Nullable Save read(int slot) {
		Path file = base().resolve(folder(slot)).resolve(FILE);
		if (!Files.isRegularFile(file)) return null;
		try {
			Data data = GSON.fromJson(Files.readString(file), Data.class);
			// Sizes outside 1..10, or an empty file (null from Gson), count as no save.
			return data != null && data.size >= Board.MIN_SIZE && data.size <= Board.MAX_SIZE ? new Save(slot, data) : null;
		} catch (IOException | RuntimeException e) {
			FenviVex.LOGGER.warn("Couldn't read Endless save {}: {}", slot, e.toString());
			return null;
		}
	}

	/** The slot has a save folder (readable or not). */
	public static boolean taken(int slot) {
		return Files.isDirectory(base().resolve(folder(slot)));
	}

	/** Only an unfinished Endless match, from inside its own world, while no
	 *  earlier save is still being moved. */
	public static boolean canSave() {
		BingoSession session = BingoSession.get();
		ActiveMatch m = session.match();
		// Blocked while an earlier save's folder is still pending its move, since only one move is
		// tracked.
		return m != null && m.endless && session.inMatchWorld() && m.phase() != ActiveMatch.Phase.ENDED
				&& movingWorld == null;
	}

	/** "2x2 Blackout · 3 done · board 2" for the current Endless match. */
	public static String describeCurrent() {
		ActiveMatch m = BingoSession.get().match();
		if (m == null || !m.endless) return "";
		// Board number is 1-based; size 1 has no boards, so none is shown.
		return m.size + "×" + m.size + (m.size == 1 ? "" : m.blackout ? " Blackout" : " Half")
				+ "  ·  " + m.endlessDone() + " done"
				+ (m.size > 1 ? "  ·  board " + (m.endlessBoards() + 1) : "");
	}

	/** Snapshot the live match into its world and leave for the menu. */
	public static void saveAndQuit(int slot) {
		// Repeats canSave() because command() is not the only caller.
		if (!canSave() || slot < 1 || slot > SLOTS) return;
		Minecraft mc = Minecraft.getInstance();
		ActiveMatch m = BingoSession.get().match();
		Data d = new Data();
		d.size = m.size;
		d.blackout = m.blackout;
		d.done = m.endlessDone();
		d.boards = m.endlessBoards();
		d.playedMillis = m.elapsedMillis();
		d.savedAt = System.currentTimeMillis();
		d.poolHash = Pool.hash();
		d.board = m.board.clone();
		d.modes = new String[m.modes.length];
		for (int i = 0; i < m.modes.length; i++) d.modes[i] = m.modes[i].name();
		d.owners = m.ownersSnapshot();
		d.seed = m.seed;
		d.shuffler = m.allowGlobalShuffler;
		d.name = m.names[0];
		d.color = m.colors[0];
		try {
			Files.writeString(mc.getLevelSource().getLevelPath(m.worldId).resolve(FILE), GSON.toJson(d));
		} catch (IOException e) {
			FenviVex.LOGGER.error("Couldn't save the Endless run", e);
			say("Couldn't save: " + e.getMessage());
			return;
		}
		// Detach before disconnecting so leaving the world isn't treated as abandoning the match.
		BingoSession.get().detachForSave();
		movingWorld = m.worldId;
		movingSlot = slot;
		confirmSlot = 0;
		// Resets the saved board size to 0.
		BingoSettings.setBoardSize(BingoSession.ENDLESS);
		// Only schedules the move; the folder stays locked until tick() sees the server gone.
		mc.disconnectFromWorld(Component.literal("Saving for later"));
		mc.gui.setScreen(new BingoMenuScreen(new TitleScreen()));
	}

	/** {@code /savelater <1-3>}: saves straight away into an empty slot; an
	 *  occupied slot must be confirmed by repeating the command within
	 *  {@link #CONFIRM_MS}. */
	public static void command(int slot) {
		if (!canSave()) { say("Only Endless games can be saved for later (and only while you're in the game)."); return; }
		long now = System.currentTimeMillis();
		// A second command for the same slot within 30 s falls through to save; another slot or a
		// late repeat restarts the confirmation.
		if (taken(slot) && (confirmSlot != slot || now >= confirmUntil)) {
			confirmSlot = slot;
			confirmUntil = now + CONFIRM_MS;
			Save old = read(slot);
			say("Save " + slot + " already has a run" + (old != null ? " (" + old.label() + ", " + old.done() + " done)" : "")
					+ ". Type /savelater " + slot + " again to replace it.");
			return;
		}
		saveAndQuit(slot);
	}

	/** Move the slot's folder into a fresh practice world (own id) and
	 *  resume the run in it. */
	public static void load(int slot) {
		BingoSession session = BingoSession.get();
		Save save = read(slot);
		// Refuses while a match is live or a save is mid-move, so the folder isn't moved twice.
		if (save == null || session.match() != null || movingWorld != null) return;

		String id = "practice-" + Matchmaker.randomId();
		String worldId = MatchWorlds.PREFIX + id;
		try {
			// The folder moves out of the slot, leaving it empty; the snapshot is read before this
			// and its file deleted so the world no longer looks like a save.
			Files.move(base().resolve(folder(slot)), base().resolve(worldId));
			Files.deleteIfExists(base().resolve(worldId).resolve(FILE));
		} catch (IOException e) {
			FenviVex.LOGGER.error("Couldn't load Endless save {}", slot, e);
			toast("Couldn't load save " + slot, e.getMessage());
			return;
		}
		session.resumeEndless(save.toMatch(id, worldId));
	}

	/** Delete the slot's save folder. */
	public static void delete(int slot) {
		if (!taken(slot)) return;
		try {
			deleteFolder(folder(slot));
		} catch (IOException | RuntimeException e) {
			FenviVex.LOGGER.warn("Couldn't delete Endless save {}: {}", slot, e.toString());
		}
	}

	private static void deleteFolder(String name) throws IOException {
		// Deletion goes through the level storage API, which works on names relative to the saves
		// directory.
		try (LevelStorageSource.LevelStorageAccess access = Minecraft.getInstance().getLevelSource().createAccess(name)) {
			access.deleteLevel();
		}
	}

	private static @Nullable String movingWorld;
	private static int movingSlot;
	private static int confirmSlot;
	private static long confirmUntil;

	/** Finishes a pending save once the server has fully closed and the
	 *  folder can move. */
	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (movingWorld == null || mc.getSingleplayerServer() != null || mc.level != null) return;
		Path from = base().resolve(movingWorld);
		Path to = base().resolve(folder(movingSlot));
		Path old = base().resolve(folder(movingSlot) + "-old");
		try {
			// Clearing movingWorld also re-enables saving.
			if (!Files.isDirectory(from)) { movingWorld = null; return; } // world gone: give up
			if (Files.isDirectory(to)) {
				// Overwriting: rename first so a failed move never destroys
				// the slot's previous save.
				if (Files.isDirectory(old)) deleteFolder(folder(movingSlot) + "-old");
				Files.move(to, old);
			}
			Files.move(from, to);
			// Old copy is removed only after the new one is in place.
			if (Files.isDirectory(old)) deleteFolder(folder(movingSlot) + "-old");
			toast("Saved for later", "Endless run saved to slot " + movingSlot);
			movingWorld = null;
		} catch (IOException | RuntimeException e) {
			// Usually a lock the server hasn't released yet -- retry next tick.
			FenviVex.LOGGER.debug("Endless save not movable yet: {}", e.toString());
		}
	}

	private static void say(String text) {
		Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Component.literal(text).withStyle(ChatFormatting.GRAY));
	}

	private static void toast(String title, String body) {
		SystemToast.add(Minecraft.getInstance().gui.toastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
				Component.literal(title), Component.literal(body == null ? "" : body));
	}
}
