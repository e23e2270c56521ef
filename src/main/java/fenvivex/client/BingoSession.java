package fenvivex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import fenvivex.FenviVex;
import fenvivex.client.net.Matchmaker;
import fenvivex.client.ui.BingoMenuScreen;
import fenvivex.client.ui.ClaimToast;
import fenvivex.client.ui.LobbyScreen;
import fenvivex.client.ui.ResultsScreen;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Board;
import fenvivex.square.Difficulty;
import fenvivex.square.Pool;
import fenvivex.square.Scoring;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Everything the mod remembers between screens: the account, the queue, the
 * lobby, and the match. The match must survive going back to the menu, so it
 * lives here.
 */
public final class BingoSession {
	private static final BingoSession INSTANCE = new BingoSession();

	public final Matchmaker matchmaker = new Matchmaker(this::onEvent, this::onLoggedIn);

	private JsonObject me;
	private JsonObject status;
	/** Last leaderboard fetch per size (negative size for solo). */
	private final Map<Integer, JsonObject> leaderboards = new HashMap<>();
	private int queuedSize;
	private String queuedMode = LOCKOUT;
	private long queuedSince;
	private JsonObject lobby;
	private String lobbyClosed;
	private JsonObject friends;
	private JsonObject challenge;
	private long challengeAt;
	private JsonObject daily;
	private JsonObject stats;
	private String dailyAttemptId;
	private boolean announcedOnline;
	public static final String LOCKOUT = "lockout";
	public static final String SEPARATE = "separate";
	public static final long CHALLENGE_MS = 2 * 60_000L;

	/** Pushed when the queue isn't fair; [size, waiting]. */
	private final List<int[]> suggestions = new ArrayList<>();

	private ActiveMatch match;
	private long lastHeartbeat;
	private boolean readySent;

	/** Sticky: set once the player has been in the match world. */
	private boolean enteredWorld;
	/** When a 2-minute timer started: (a) the opponent went away, or (b) we did. */
	private long opponentDeadline;
	private long myDeadline;
	/** Who's offered a draw (-1 = nobody). */
	private int drawOfferBy = -1;
	/** Until when you may not offer a draw again. */
	private long drawCooldownUntil;
	public static final long DRAW_COOLDOWN_MS = 60_000L;

	/** The match that just ended, until the player leaves the results page. */
	private Result result;

	public static final int ENDLESS = 0;

	/** Present while a ranked solo run is being measured against the rating system. */
	private record SoloTicket(String matchId, String id, long before, long ifLost) {
	}

	/** The ticket for the run in flight. */
	private SoloTicket soloTicket;
	private long clockWaitSince;
	private int dailyAttemptNumber;

	public static final class Result {
		public final ActiveMatch match;
		public final int winner;
		public final String reason;
		public final boolean rated;
		/** One entry per player. */
		public final long[] ratingBefore, ratingAfter;
		public boolean opponentWantsRematch, iWantRematch, opponentLeft;
		public int dailyAttempt;
		/** Chat that arrives while the results are shown. */
		public final List<String> chat = new ArrayList<>();

		Result(ActiveMatch match, int winner, String reason, boolean rated, long[] ratingBefore, long[] ratingAfter) {
			this.match = match;
			this.winner = winner;
			this.reason = reason;
			this.rated = rated;
			this.ratingBefore = ratingBefore;
			this.ratingAfter = ratingAfter;
		}
	}

	private BingoSession() {
	}

	public static BingoSession get() {
		return INSTANCE;
	}

	public @Nullable ActiveMatch match() {
		return match;
	}

	public @Nullable Result result() {
		return result;
	}

	public @Nullable JsonObject me() {
		return me;
	}

	public @Nullable JsonObject status() {
		return status;
	}

	public @Nullable JsonObject leaderboard(int size, boolean solo) {
		// Same key rule as refreshLeaderboard: solo boards are stored under -size, duel boards
		// under size.
		return leaderboards.get(solo ? -size : size);
	}

	public boolean queued() {
		// A size of 0 means not queued; every path that leaves the queue resets it to 0.
		return queuedSize != 0;
	}

	public String queuedMode() {
		return queuedMode;
	}

	public @Nullable JsonObject lobby() {
		return lobby;
	}

	/** Why the lobby went away, once: reading it clears it. */
	public @Nullable String takeLobbyClosed() {
		String reason = lobbyClosed;
		lobbyClosed = null;
		return reason;
	}

	/** Snapshot from the server. */
	public @Nullable JsonObject friends() {
		return friends;
	}

	public @Nullable JsonObject daily() {
		return daily;
	}

	public @Nullable JsonObject stats() {
		return stats;
	}

	/** Pending friend requests addressed to me. */
	public int friendRequests() {
		return me != null && me.has("friendRequests") ? me.get("friendRequests").getAsInt() : 0;
	}

	public int streak() {
		return me != null && me.has("streak") ? me.get("streak").getAsInt() : 0;
	}

	public int queuedSize() {
		return queuedSize;
	}

	public long queuedSince() {
		return queuedSince;
	}

	public List<int[]> suggestions() {
		return suggestions;
	}

	public long opponentDeadline() {
		return opponentDeadline;
	}

	/** When you'd be declared the absconder: ready-up or mid-match away timer; 0 if here. */
	public long myDeadline() {
		return myDeadline;
	}

	/** How long until you may offer again, in ms. */
	public long drawCooldownLeft() {
		return Math.max(0, drawCooldownUntil - System.currentTimeMillis());
	}

	public int drawOfferBy() {
		return drawOfferBy;
	}

	/** Rating for a size (1000 if unplayed). */
	public long rating(int size, boolean solo) {
		JsonObject stats = stats(size, solo);
		// An unplayed size has no stats entry, so it reads as the 1000 default rather than
		// failing.
		return stats == null ? 1000 : stats.get("rating").getAsLong();
	}

	public @Nullable JsonObject stats(int size, boolean solo) {
		String key = solo ? "solo" : "ratings";
		if (me == null || !me.has(key)) return null;
		return me.getAsJsonObject(key).getAsJsonObject(String.valueOf(size));
	}

	public boolean canRejoin() {
		// A match can be rejoined only while it is unfinished and the player is elsewhere; inside
		// its world there is nothing to rejoin.
		return match != null && match.phase() != ActiveMatch.Phase.ENDED && !inMatchWorld();
	}

	public boolean inMatchWorld() {
		return match != null && match.worldId.equals(MatchWorlds.currentWorldId());
	}

	// ---------------------------------------------------------------- commands

	public void refresh() {
		matchmaker.connect();
		if (!matchmaker.loggedIn()) return;
		// Network replies arrive off the main thread, so each one is applied through execute to
		// keep all session state on the client thread.
		matchmaker.get("/status").thenAccept(o -> Minecraft.getInstance().execute(() -> status = o));
		matchmaker.get("/me").thenAccept(o -> Minecraft.getInstance().execute(() -> setMe(o)));
	}

	public void refreshLeaderboard(int size, boolean solo) {
		if (!matchmaker.loggedIn() || size == ENDLESS) return;
		// Size 0 is rejected above because it is the endless marker, and -0 could not tell solo
		// from duel in the cache.
		matchmaker.get("/leaderboard?size=" + size + (solo ? "&mode=solo" : ""))
				.thenAccept(o -> Minecraft.getInstance().execute(() -> leaderboards.put(solo ? -size : size, o)));
	}

	/** The pool id sent to the server; shuffler games get their own pool. */
	public static String pool(boolean shuffler) {
		// The shuffler suffix is what fromJson later tests with endsWith to restore the shuffler
		// flag, so the two strings must match.
		return Pool.hash() + "-" + Board.VERSION + (shuffler ? "+global-shuffler" : "");
	}

	public void queue(int size) {
		JsonObject body = new JsonObject();
		body.addProperty("size", size);
		body.addProperty("pool", pool(BingoSettings.globalShufflerInMatches()));
		body.addProperty("mode", BingoSettings.mode());
		// Local queue state is set before the post so the screen shows queued at once; a failed
		// post puts queuedSize back to 0.
		queuedMode = BingoSettings.mode();
		queuedSize = size;
		queuedSince = System.currentTimeMillis();
		suggestions.clear();
		// Joining a queue drops any results page still held from the last match.
		result = null;
		matchmaker.post("/queue", body).exceptionally(e -> {
			Minecraft.getInstance().execute(() -> queuedSize = 0);
			return null;
		});
	}

	public void cancelQueue() {
		queuedSize = 0;
		suggestions.clear();
		matchmaker.post("/queue/cancel", null);
	}

	/** Posts, applies the reply on the main thread, and reports an error or null. */
	private CompletableFuture<@Nullable String> call(String path, @Nullable JsonObject body, Consumer<JsonObject> then) {
		CompletableFuture<@Nullable String> done = new CompletableFuture<>();
		(body == null && path.startsWith("GET ") ? matchmaker.get(path.substring(4)) : matchmaker.post(path, body))
				.whenComplete((reply, error) -> Minecraft.getInstance().execute(() -> {
					// The completion runs on the main thread, and the future always completes with
					// null or a message, never exceptionally, so callers need not handle an error.
					if (error != null) done.complete(matchmaker.error() != null ? matchmaker.error() : "Something went wrong");
					else {
						then.accept(reply);
						done.complete(null);
					}
				}));
		return done;
	}

	private static JsonObject lobbyBody() {
		JsonObject body = new JsonObject();
		body.addProperty("pool", pool(false));
		body.addProperty("shuffler", BingoSettings.globalShufflerInstalled());
		return body;
	}

	public CompletableFuture<@Nullable String> createLobby() {
		return call("/lobby/create", lobbyBody(), o -> lobby = o);
	}

	public CompletableFuture<@Nullable String> joinLobby(String code) {
		JsonObject body = lobbyBody();
		body.addProperty("code", code);
		return call("/lobby/join", body, o -> {
			lobby = o;
			// Joining any lobby drops a pending challenge, since its lobby is the one just joined
			// or no longer relevant.
			challenge = null;
		});
	}

	public void lobbySettings(JsonObject changes) {
		matchmaker.post("/lobby/settings", changes);
	}

	public void lobbyReady(boolean ready) {
		JsonObject body = new JsonObject();
		body.addProperty("ready", ready);
		matchmaker.post("/lobby/ready", body);
	}

	/** Routes to the lobby stream if waiting, the match stream if playing. */
	public void lobbyChat(String text) {
		if (text.isBlank()) return;
		JsonObject body = new JsonObject();
		body.addProperty("text", text.trim());
		// While a lobby exists chat goes there; otherwise it goes to the match.
		matchmaker.post(lobby != null ? "/lobby/chat" : "/match/chat", body);
	}

	public void kick() {
		matchmaker.post("/lobby/kick", null);
	}

	public void leaveLobby() {
		if (lobby != null) {
			// Local state is cleared before the post, so leaving twice sends only one request.
			lobby = null;
			matchmaker.post("/lobby/leave", null);
		}
	}

	/** The invitation waiting to be accepted, if still fresh. */
	public @Nullable JsonObject challenge() {
		// Expiry is checked on read: a challenge older than CHALLENGE_MS (two minutes) is dropped
		// the first time anyone looks.
		if (challenge != null && System.currentTimeMillis() - challengeAt > CHALLENGE_MS) {
			challenge = null;
		}
		return challenge;
	}

	public void acceptChallenge() {
		JsonObject c = challenge();
		if (c == null) return;
		// Cleared before joining so a second key press cannot accept the same invitation twice.
		challenge = null;
		Minecraft mc = Minecraft.getInstance();
		joinLobby(c.get("code").getAsString()).thenAccept(error -> {
			if (error != null) toast(Component.literal("Couldn't join " + c.get("from").getAsString()), Component.literal(error));
			else if (!inMatchWorld()) mc.gui.setScreen(new LobbyScreen(mc.gui.screen()));
			else toast(Component.literal("Joined " + c.get("from").getAsString() + "'s lobby"),
					Component.literal("Open it from the Bingo menu (N)"));
		});
	}

	public void refreshFriends() {
		if (matchmaker.loggedIn())
			matchmaker.get("/friends").thenAccept(o -> Minecraft.getInstance().execute(() -> friends = o));
	}

	/** Refreshes after any friend change; returns the server's excuse on failure. */
	public CompletableFuture<@Nullable String> friendAction(String path, String key, String value) {
		JsonObject body = new JsonObject();
		body.addProperty(key, value);
		return call(path, body, o -> {
			refreshFriends();
			refresh();
		});
	}

	public void appearOffline(boolean on) {
		JsonObject body = new JsonObject();
		body.addProperty("on", on);
		call("/friends/offline", body, o -> {
			refreshFriends();
		});
	}

	/** Opens a lobby and invites them. */
	public CompletableFuture<@Nullable String> challenge(String uuid) {
		JsonObject body = lobbyBody();
		body.addProperty("uuid", uuid);
		return call("/challenge", body, o -> lobby = o);
	}

	public void refreshDaily() {
		if (matchmaker.loggedIn())
			matchmaker.get("/daily").thenAccept(o -> Minecraft.getInstance().execute(() -> daily = o));
	}

	public void refreshStats() {
		if (matchmaker.loggedIn())
			matchmaker.get("/stats").thenAccept(o -> Minecraft.getInstance().execute(() -> stats = o));
	}

	public CompletableFuture<@Nullable String> repairStreak() {
		return call("/daily/repair", null, o -> {
			daily = o;
			refresh();
		});
	}

	/** The server's board, rebuilt here as a local match. */
	public CompletableFuture<@Nullable String> startDaily() {
		return call("/daily/start", null, o -> {
			Minecraft mc = Minecraft.getInstance();
			String id = "practice-" + Matchmaker.randomId();
			ActiveMatch m = ActiveMatch.daily(id, MatchWorlds.PREFIX + id, o.get("seed").getAsLong(),
					o.get("board").getAsString(), o.get("size").getAsInt(), o.get("blackout").getAsBoolean(),
					mc.getUser().getName(), new java.util.Random().nextInt(0x1000000), o.get("streak").getAsInt());
			// Solo and daily claims have no server to confirm them, so they go straight to onClaim
			// as player 0.
			m.setListener(square -> mc.execute(() -> onClaim(square, 0)));
			dailyAttemptId = o.get("id").getAsString();
			dailyAttemptNumber = o.get("attempt").getAsInt();
			result = null;
			// A daily run is never rated, so any ticket left from an earlier solo run is dropped.
			soloTicket = null;
			begin(m);
		});
	}

	public void rejoin() {
		if (match != null) {
			readySent = false;
			MatchWorlds.enter(match.worldId, match.seed, worldTitle(match));
		}
	}

	public void forfeit() {
		if (match == null) return;
		if (match.practice) finishSolo(false, "forfeit");
		else matchmaker.post("/match/forfeit", null);
	}

	/** Offers a draw, or takes back your own. A new offer waits out the cooldown. */
	public void offerDraw() {
		boolean offering = drawOfferBy == -1;
		// Withdrawing your own offer is allowed at any time; only a new offer waits for the
		// cooldown.
		if (match == null || match.practice || offering && drawCooldownLeft() > 0) return;
		matchmaker.post("/match/draw", null);
	}

	/** Declines a standing offer; unlike offering, this isn't cooldown-gated. */
	public void declineDraw() {
		if (match == null || match.practice || drawOfferBy == -1) return;
		matchmaker.post("/match/draw/decline", null);
	}

	// ---------------------------------------------------------------- results

	/** Rematches exist only for signed-in duels; everything else starts a fresh game. */
	public void rematch() {
		if (result == null) return;
		if (!result.match.practice) {
			result.iWantRematch = true;
			matchmaker.post("/match/rematch", null);
		} else {
			ActiveMatch last = result.match;
			// The finished world is removed before a new practice run starts so two solo worlds do
			// not pile up.
			leaveFinishedWorld();
			if (last.daily) {
				// No attempt left: say so and go back to the menu.
				startDaily().thenAccept(error -> {
					if (error != null) {
						toast(Component.literal("No daily attempt"), Component.literal(error));
						openMenu();
					}
				});
			} else if (last.endless) startEndless(last.size, last.blackout);
			else startPractice(last.size, last.blackout);
		}
	}

	public void leaveResults() {
		leaveFinishedWorld();
		// Only online matches tell the server that the player has left; practice runs have nobody
		// to tell.
		if (result != null && !result.match.practice) matchmaker.post("/match/leave", null);
		result = null;
	}

	/** A fresh random world and board. */
	public void startPractice(int size, boolean blackout) {
		startPractice(size, blackout, new SecureRandom().nextLong(), Board.newSeed());
	}

	/** A new endless run with a fresh world and board. */
	public void startEndless(int size, boolean blackout) {
		Minecraft mc = Minecraft.getInstance();
		String id = "practice-" + Matchmaker.randomId();
		resumeEndless(ActiveMatch.endless(id, MatchWorlds.PREFIX + id, new SecureRandom().nextLong(),
				Board.newSeed(), size, blackout, mc.getUser().getName(),
				new java.util.Random().nextInt(0x1000000), BingoSettings.globalShufflerInMatches()));
	}

	/** As started above or opened from a save. Claims already recovered by the caller. */
	public void resumeEndless(ActiveMatch endless) {
		Minecraft mc = Minecraft.getInstance();
		endless.setListener(square -> mc.execute(() -> onClaim(square, 0)));
		result = null;
		soloTicket = null;
		begin(endless);
	}

	/** Forgets the match and result without ending the match. */
	public void detachForSave() {
		match = null;
		result = null;
		// The match is not ended, so its state stays usable by whoever saves it.
		ActiveMatch.set(null);
	}

	public void startPractice(int size, boolean blackout, long seed, String boardSeed) {
		Minecraft mc = Minecraft.getInstance();
		String id = "practice-" + Matchmaker.randomId();
		ActiveMatch practice = ActiveMatch.solo(id, MatchWorlds.PREFIX + id, seed, boardSeed, size,
				blackout, mc.getUser().getName(), new java.util.Random().nextInt(0x1000000),
				BingoSettings.globalShufflerInMatches());
		practice.setListener(square -> mc.execute(() -> onClaim(square, 0)));
		result = null;
		soloTicket = null;
		if (matchmaker.loggedIn()) {
			// Signed in: register the run so it can be rated.
			JsonObject body = new JsonObject();
			body.addProperty("size", size);
			body.addProperty("boardRating", Scoring.boardRating(practice.layout));
			body.addProperty("avgMinutes", Scoring.averageMinutes(practice.layout));
			body.addProperty("blackout", practice.blackout);
			matchmaker.post("/solo/start", body).thenAccept(o -> mc.execute(() -> {
				// The reply can come after the player has started another run; the identity check
				// keeps a late ticket from attaching to the wrong match.
				if (match == practice) soloTicket = new SoloTicket(id, o.get("id").getAsString(),
						o.get("before").getAsLong(), o.get("ifLost").getAsLong());
			}));
		}
		begin(practice);
	}

	/**
	 * Every per-match field is reset here, so no deadline, draw offer or cooldown from a previous
	 * match carries over.
	 */
	private void begin(ActiveMatch m) {
		match = m;
		readySent = false;
		enteredWorld = false;
		opponentDeadline = 0;
		myDeadline = 0;
		clockWaitSince = 0;
		drawOfferBy = -1;
		drawCooldownUntil = 0;
		ActiveMatch.set(m);
		MatchWorlds.enter(m.worldId, m.seed, worldTitle(m));
	}

	private String worldTitle(ActiveMatch m) {
		return m.daily ? "Bingo daily" : m.endless ? "Bingo endless" : m.practice
				? "Bingo solo " + m.size + "x" + m.size : "Bingo: " + String.join(" vs ", m.names);
	}

	// ---------------------------------------------------------------- clock

	public void tick() {
		try {
			// A failure inside one tick is logged and swallowed so it cannot stop later ticks.
			tickUnsafe();
		} catch (RuntimeException ex) {
			// Log it so it isn't invisible.
			FenviVex.LOGGER.error("Bingo: tick failed", ex);
		}
	}

	private void tickUnsafe() {
		MatchWorlds.tick();
		EndlessSaves.tick();
		ActiveMatch m = match;
		if (m == null || m.phase() == ActiveMatch.Phase.ENDED) return;

		boolean inWorld = inMatchWorld() && Minecraft.getInstance().player != null;
		// A practice clock must be ready before the countdown starts; readySent stays false until
		// then, so this branch runs each tick.
		if (inWorld && !readySent && m.practice && !m.clockReady()) {
			// The clock isn't ready yet: wait for it, but after a minute give up
			// and use the full time limit rather than soft-lock the world.
			if (clockWaitSince == 0) clockWaitSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - clockWaitSince > 60_000) m.setClock(m.timeLimitMillis);
		} else if (inWorld && !readySent) {
			// Set once per entry into the world, so the ready message or the countdown start
			// happens only once; leaving the world clears it again.
			readySent = true;
			clockWaitSince = 0;
			if (m.practice) {
				// No server to decide if anyone turned up: the board opening is enough.
				if (m.phase() == ActiveMatch.Phase.WAITING)
					m.startCountdown(System.currentTimeMillis() + 5_000);
			} else {
				JsonObject body = new JsonObject();
				body.addProperty("avgMinutes", Scoring.averageMinutes(m.layout));
				matchmaker.post("/match/ready", body);
			}
		}
		// enteredWorld is never cleared before begin, so the deletion and endless checks below
		// only fire after the player has actually played.
		if (inWorld) enteredWorld = true;

		// The solo world was deleted while the player was out of it: the run is lost.
		if (m.practice && !inWorld && enteredWorld && Minecraft.getInstance().level == null
				&& Minecraft.getInstance().getSingleplayerServer() == null
				&& !Minecraft.getInstance().getLevelSource().levelExists(m.worldId)) {
			finishSolo(false, "deleted");
			return;
		}

		// An endless run ends once the player has left its world.
		if (m.endless && !inWorld && enteredWorld && Minecraft.getInstance().level == null
				&& Minecraft.getInstance().getSingleplayerServer() == null) {
			m.end();
			match = null;
			ActiveMatch.set(null);
			MatchWorlds.delete(m.worldId);
			// Board size 0 is the ENDLESS value, so the size setting keeps endless mode selected.
			BingoSettings.setBoardSize(ENDLESS);
			return;
		}

		// The away clock starts on the first tick outside the world and clears on return.
		if (!inWorld) readySent = false;
		// The deadline is set once, 120000 ms after the first tick away, and kept until return;
		// returning sets it to 0.
		myDeadline = inWorld ? 0 : myDeadline == 0 ? System.currentTimeMillis() + 120_000L
				: myDeadline;

		if (m.practice) {
			// A solo clock does not run while the player is outside the world or the game is
			// paused.
			m.setPaused(!inWorld || Minecraft.getInstance().isPaused());
			// Endless runs have no time limit, so only timed solo runs can run out.
			if (m.phase() == ActiveMatch.Phase.PLAYING && !m.endless && m.remainingMillis() <= 0) {
				finishSolo(false, "time");
				return;
			}
		}

		long now = System.currentTimeMillis();
		// Online matches send presence at most every 5000 ms, however often tick runs.
		if (!m.practice && now - lastHeartbeat >= 5_000) {
			lastHeartbeat = now;
			JsonObject body = new JsonObject();
			body.addProperty("inWorld", inWorld);
			matchmaker.post("/match/heartbeat", body).thenAccept(reply ->
					Minecraft.getInstance().execute(() -> {
						// The server forgot the match while we believed otherwise.
						// Without this the client waits on a verdict that is never coming.
						if (reply.has("inMatch") && !reply.get("inMatch").getAsBoolean() && match == m)
							finish(-1, "server restart", false, new long[]{0, 0}, new long[]{0, 0});
					}));
		}
	}

	// ---------------------------------------------------------------- events

	private void setMe(JsonObject o) {
		me = o;
		LocalBackup.save(o);
	}

	/**
	 * An account with no games: before accepting it as a fresh start, offer the
	 * server this computer's backup for it.
	 */
	private void onLoggedIn() {
		matchmaker.get("/me").thenAccept(o -> Minecraft.getInstance().execute(() -> {
			// A backup is offered only when the server reports no games for this account and the
			// reply carries a uuid.
			JsonObject backup = LocalBackup.games(o) == 0 && o.has("uuid")
					? LocalBackup.load(o.get("uuid").getAsString()) : null;
			if (backup != null) {
				// When a restore is attempted, me is not set here; refresh sets it once the server
				// answers.
				matchmaker.post("/backup/restore", backup).thenAccept(r ->
						Minecraft.getInstance().execute(() -> {
							if (r.has("restored") && r.get("restored").getAsBoolean()) {
								FenviVex.LOGGER.info("Ratings restored from this computer's backup");
								refresh();
							}
						}));
			} else setMe(o);
			// Event numbering restarts from the server's last sequence so events already covered
			// by this snapshot are not handled again.
			matchmaker.skipTo(o.get("lastSeq").getAsLong());
			// Pick up the server's match, lobby and queue; keep only the current match's world.
			String keep = null;
			if (o.has("match") && match == null) {
				ActiveMatch restored = fromJson(o.getAsJsonObject("match"));
				match = restored;
				ActiveMatch.set(restored);
				keep = restored.worldId;
			} else if (match != null && !match.practice && !o.has("match")) {
				finish(-1, "server restart", false, new long[]{0, 0}, new long[]{0, 0});
			} else if (match != null) {
				keep = match.worldId;
			}
			if (o.has("lobby")) lobby = o.getAsJsonObject("lobby");
			if (o.has("queue")) {
				queuedSize = o.getAsJsonObject("queue").get("size").getAsInt();
				queuedMode = o.getAsJsonObject("queue").has("mode")
						? o.getAsJsonObject("queue").get("mode").getAsString() : LOCKOUT;
				queuedSince = matchmaker.toLocal(o.getAsJsonObject("queue").get("since").getAsLong());
			}
			// Match worlds other than keep are cleared out; keep is null when there is no match to
			// keep.
			MatchWorlds.sweep(keep);
		}));
		refresh();
	}

	private ActiveMatch fromJson(JsonObject o) {
		JsonArray names = o.getAsJsonArray("names");
		JsonArray colors = o.getAsJsonArray("colors");
		String id = o.get("id").getAsString();
		// Streaks may be missing: default to zero.
		JsonArray streaks = o.has("streaks") ? o.getAsJsonArray("streaks") : null;
		ActiveMatch m = ActiveMatch.online(id, MatchWorlds.PREFIX + id, o.get("seed").getAsLong(),
					o.has("board") ? o.get("board").getAsString()
							: String.format("%016x", o.get("seed").getAsLong()),
					o.get("size").getAsInt(), new String[]{names.get(0).getAsString(), names.get(1).getAsString()},
					new int[]{colors.get(0).getAsInt(), colors.get(1).getAsInt()},
					o.get("you").getAsInt(),
					o.has("pool") && o.get("pool").getAsString().endsWith("+global-shuffler"),
					o.has("mode") && o.get("mode").getAsString().equals(SEPARATE),
					o.has("private") && o.get("private").getAsBoolean(),
					o.has("minTier") ? o.get("minTier").getAsInt() : Difficulty.MIN,
					o.has("maxTier") ? o.get("maxTier").getAsInt() : Difficulty.MAX,
					streaks != null ? new int[]{streaks.get(0).getAsInt(), streaks.get(1).getAsInt()} : new int[2]);
		applyClaims(m, o);
		if (o.get("phase").getAsString().equals("PLAYING"))
			m.startCountdown(matchmaker.toLocal(o.get("goAt").getAsLong()));
		// A standing draw offer survives a reconnect.
		drawOfferBy = o.has("drawOffer") ? o.get("drawOffer").getAsInt() : -1;
		m.setListener(square -> {
			JsonObject body = new JsonObject();
			body.addProperty("square", square);
			matchmaker.post("/match/claim", body).whenComplete((reply, error) ->
					Minecraft.getInstance().execute(() -> {
						// The claim failed: clear the pending mark unless someone owns it.
						if ((error != null || !reply.get("ok").getAsBoolean())
								&& m.owner(square) == ActiveMatch.NOBODY) m.clearPending(square);
					}));
		});
		return m;
	}

	/**
	 * Who has what: in separate mode from each player's claim list, otherwise
	 * from the owner of every square.
	 */
	private void applyClaims(ActiveMatch m, JsonObject o) {
		// In separate mode each player has a board of their own, so the opponent's marks go in the
		// theirs set instead of as owners.
		if (m.separate && o.has("claims")) {
			JsonArray claims = o.getAsJsonArray("claims");
			for (int p = 0; p < claims.size(); p++)
				for (JsonElement sq : claims.get(p).getAsJsonArray()) {
					if (p == m.me) m.setOwner(sq.getAsInt(), m.me); else m.setTheirs(sq.getAsInt());
				}
			return;
		}
		JsonArray owners = o.getAsJsonArray("owners");
		for (int i = 0; i < owners.size(); i++)
			if (owners.get(i).getAsInt() != ActiveMatch.NOBODY) m.setOwner(i, owners.get(i).getAsInt());
	}

	private void onEvent(JsonObject e) {
		try {
			handleEvent(e);
		} catch (RuntimeException ex) {
			// Bad events are logged and dropped so one malformed message does not break the event
			// stream.
			FenviVex.LOGGER.error("Bingo: couldn't handle event {}", e, ex);
		}
	}

	private void handleEvent(JsonObject e) {
		String type = e.get("type").getAsString();
		ActiveMatch m = match;
		switch (type) {
			case "match" -> {
				lobby = null;
				queuedSize = 0;
				suggestions.clear();
				// A new match replaces any queue, lobby and finished results, and the old world is
				// left first.
				leaveFinishedWorld();
				result = null;
				begin(fromJson(e));
			}
			case "start" -> {
				if (m != null) m.startCountdown(matchmaker.toLocal(e.get("goAt").getAsLong()));
			}
			case "claim" -> onClaim(e.get("square").getAsInt(), e.get("by").getAsInt());
			// A presence event with away false clears the opponent's deadline.
			case "presence" -> opponentDeadline = e.get("away").getAsBoolean()
					? matchmaker.toLocal(e.get("deadline").getAsLong()) : 0;
			case "draw_offer" -> {
				drawOfferBy = e.get("by").getAsInt();
				if (m != null && drawOfferBy != m.me) {
					toast(Component.literal(m.names[drawOfferBy] + " offers a draw"),
							Component.literal("Press B to accept or decline"));
					Minecraft.getInstance().getSoundManager()
							.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
									net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.8f));
				}
			}
			case "draw_declined" -> {
				drawOfferBy = -1;
				if (m != null) {
					int by = e.get("by").getAsInt();
					int declinedBy = e.get("declinedBy").getAsInt();
					// Only the one who offered gets the cooldown, whoever declined.
					if (by == m.me) drawCooldownUntil = System.currentTimeMillis() + DRAW_COOLDOWN_MS;
					if (by == m.me && declinedBy != m.me)
						toast(Component.literal(m.names[declinedBy] + " declined the draw"),
								Component.literal("The match goes on"));
					else if (by != m.me && declinedBy == by)
						toast(Component.literal(m.names[by] + " took back the draw offer"),
								Component.literal("The match goes on"));
				}
			}
			case "end", "cancelled" -> {
				JsonArray before = e.getAsJsonArray("ratingBefore");
				JsonArray after = e.getAsJsonArray("ratingAfter");
				// Take the final owners from the event before the results are built.
				if (m != null) applyClaims(m, e);
				finish(e.get("winner").getAsInt(), e.get("reason").getAsString(), e.get("rated").getAsBoolean(),
						new long[]{before.get(0).getAsLong(), before.get(1).getAsLong()},
						new long[]{after.get(0).getAsLong(), after.get(1).getAsLong()});
			}
			case "rematch_vote" -> {
				if (result != null) result.opponentWantsRematch = true;
			}
			case "rematch_declined" -> {
				if (result != null) result.opponentLeft = true;
			}
			case "lobby" -> lobby = e.getAsJsonObject("lobby");
			case "lobby_closed" -> {
				lobby = null;
				String reason = e.get("reason").getAsString();
				lobbyClosed = reason;
				// lobbyClosed keeps the reason until takeLobbyClosed reads it once.
				toast(Component.literal(switch (reason) {
							case "kicked" -> "You were removed from the lobby";
							case "expired" -> "Your lobby code ran out";
							default -> "The lobby was closed";
						}),
						Component.literal(reason.equals("expired")
								? "Codes work for 10 minutes; make a new one" : "Back to the Bingo menu"));
			}
			case "challenge" -> {
				challenge = e;
				challengeAt = System.currentTimeMillis();
				toast(Component.literal(e.get("from").getAsString() + " challenges you!"),
						Component.literal("Press " + FenviVexClient.ACCEPT_KEY
								.getTranslatedKeyMessage().getString() + " to accept ("
								+ e.get("size").getAsInt() + "×" + e.get("size").getAsInt()
								+ (SEPARATE.equals(e.get("mode").getAsString()) ? " separate" : "") + ")"));
				Minecraft.getInstance().getSoundManager()
						.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
								net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 1.4f, 0.8f));
			}
			case "friend_online" -> toast(Component.literal(e.get("name").getAsString() + " is online"),
					Component.literal("Your friend just came online"));
			case "friends_changed" -> {
				refreshFriends();
				refresh(); // the inbox badge rides the account snapshot
			}
			case "chat" -> {
				if (result != null) result.chat.add(e.get("from").getAsString() + ": " + e.get("text").getAsString());
			}
			case "suggest" -> {
				suggestions.clear();
				for (JsonElement s : e.getAsJsonArray("sizes")) {
					JsonObject o = s.getAsJsonObject();
					suggestions.add(new int[]{o.get("size").getAsInt(), o.get("waiting").getAsInt()});
				}
			}
		}
	}

	private void onClaim(int square, int by) {
		ActiveMatch m = match;
		if (m == null) return;
		boolean isNew;
		if (m.separate && by != m.me) {
			// Their mark is tracked apart from the owners on your board.
			isNew = !m.theirs(square);
			m.setTheirs(square);
		} else {
			isNew = m.owner(square) == ActiveMatch.NOBODY;
			m.setOwner(square, by);
		}
		// A claim cancels any standing draw offer.
		if (drawOfferBy != -1) drawOfferBy = -1;
		if (!isNew) return;
		Minecraft mc = Minecraft.getInstance();
		mc.getSoundManager().play(by == m.me
				? net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
						net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 1.6f, 0.6f)
				: net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
						net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 1.0f));
		ClaimToast.show(m, square, by);

		if (m.endless) {
			// The new-board announcement is skipped for a board of a single square.
			if (m.nextEndless() && m.squares() > 1) {
				mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
						net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.6f));
				mc.gui.hud.setOverlayMessage(Component.literal((m.blackout ? "Blackout" : "Bingo")
						+ "! New board (#" + (m.endlessBoards() + 1) + ")")
						.withStyle(net.minecraft.ChatFormatting.GOLD), false);
			}
			// The best record is updated on every new claim, not only when a board is completed.
			BingoSettings.setEndlessBest(m.size, m.blackout, m.endlessDone());
		} else if (m.practice && m.score(0) >= m.toWin()) {
			finishSolo(true, "bingo");
		}
	}

	/**
	 * Local practice ends locally: time ran out, the board was won, or the player
	 * gave up. Ranked runs also settle the rating on the server.
	 */
	private void finishSolo(boolean won, String reason) {
		ActiveMatch m = match;
		if (m == null || !m.practice) return;
		if (m.daily) {
			finishDaily(m, won, reason);
			return;
		}
		// Only the ticket for this run: a stale one must not settle it.
		SoloTicket ticket = soloTicket != null && soloTicket.matchId().equals(m.matchId) ? soloTicket : null;
		soloTicket = null;
		// Fraction of the time limit still left.
		double timeLeft = m.timeLimitMillis > 0 ? (double) m.remainingMillis() / m.timeLimitMillis : 0;
		long before = ticket != null ? ticket.before() : 0;
		// Without a ticket the run is unrated and both ratings stay 0.
		long[] after = {ticket == null ? 0 : won
				? before + Scoring.soloWin(before, Scoring.boardRating(m.layout), timeLeft, m.blackout)
				: ticket.ifLost()};
		// Elapsed time is read before finish ends the match.
		long millis = m.elapsedMillis();
		finish(won ? 0 : -1, reason, ticket != null, new long[]{before}, after);
		if (ticket != null) {
			JsonObject body = new JsonObject();
			body.addProperty("id", ticket.id());
			body.addProperty("won", won);
			body.addProperty("timeLeft", timeLeft);
			body.addProperty("millis", millis);
			matchmaker.post("/solo/finish", body).whenComplete((reply, error) ->
					Minecraft.getInstance().execute(() -> {
						// The server's number is the truth; this corrects the estimate above.
						if (reply != null && reply.has("rating")) after[0] = reply.get("rating").getAsLong();
						refresh();
					}));
		}
	}

	/** Daily runs are unrated; every attempt is reported, including a forfeit. */
	private void finishDaily(ActiveMatch m, boolean won, String reason) {
		String attempt = dailyAttemptId;
		dailyAttemptId = null;
		long millis = m.elapsedMillis();
		// Daily runs are never rated, so both rating arrays are a single 0.
		finish(won ? 0 : -1, reason, false, new long[]{0}, new long[]{0});
		// finish sets result only when a match exists, hence the null check.
		if (result != null) result.dailyAttempt = dailyAttemptNumber;
		if (attempt != null) {
			JsonObject body = new JsonObject();
			body.addProperty("id", attempt);
			body.addProperty("won", won);
			body.addProperty("millis", millis);
			matchmaker.post("/daily/finish", body).thenAccept(o ->
					Minecraft.getInstance().execute(() -> daily = o));
		}
	}

	private void finish(int winner, String reason, boolean rated, long[] before, long[] after) {
		ActiveMatch m = match;
		if (m == null) return;
		// The finished board size is kept as the next default; endless is kept as 0.
		BingoSettings.setBoardSize(m.endless ? ENDLESS : m.size);
		m.end();
		// result must be set before match is cleared, so results, rejoin and rematch still see the
		// finished match.
		result = new Result(m, winner, reason, rated, before, after);
		match = null;
		ActiveMatch.set(null);
		// The world is only deleted here if the player isn't in it.
		Minecraft mc = Minecraft.getInstance();
		// A world the player is still in is deleted later by leaveFinishedWorld, after the player
		// leaves it.
		if (!m.worldId.equals(MatchWorlds.currentWorldId())) MatchWorlds.delete(m.worldId);
		mc.gui.setScreen(new ResultsScreen());
		refresh();
	}

	/** Clean up whatever match the results screen is showing, whichever exit fires first. */
	public void leaveFinishedWorld() {
		// This can be reached from more than one exit; it only removes the world and does not
		// clear result.
		if (result == null) return;
		String worldId = result.match.worldId;
		// The player has to leave the world before it can be deleted.
		if (worldId.equals(MatchWorlds.currentWorldId()))
			Minecraft.getInstance().disconnectFromWorld(Component.literal("Match over"));
		MatchWorlds.delete(worldId);
	}

	private void toast(Component title, Component body) {
		net.minecraft.client.gui.components.toasts.SystemToast.add(
				Minecraft.getInstance().gui.toastManager(),
				net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
				title, body);
	}

	public void openMenu() {
		Minecraft.getInstance().gui.setScreen(new BingoMenuScreen(new TitleScreen()));
	}
}
