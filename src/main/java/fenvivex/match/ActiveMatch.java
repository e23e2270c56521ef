package fenvivex.match;

import java.util.Arrays;

import fenvivex.square.Board;
import fenvivex.square.Difficulty;
import fenvivex.square.Pool;
import fenvivex.square.Scoring;
import fenvivex.square.Square;

import org.jspecify.annotations.Nullable;

/**
 * Per-match state for one bingo game: the board, who owns each square, the clock and the mode
 * flags. Arrays are sized once from the board and never reallocated, so callers holding board or
 * modes see endless rerolls in place.
 */
public final class ActiveMatch {
    /** Owner index meaning "nobody has this square". */
    public static final int NOBODY = -1;

    /**
     * The one match the client is in; null between matches. ClaimDetector compares its worldId
     * with the server's folder to decide whether to act.
     */
    private static volatile @Nullable ActiveMatch current;

    /** Stable id of this match. */
    public final String matchId;

    /** Folder name of the match world. Identifies the match. */
    public final String worldId;

    /** The match seed, as a number. */
    public final long seed;

    /** The text the board was generated from. */
    public final String boardSeed;

    /** Grid size (3 for a 3x3). */
    public final int size;

    /** Square ids in grid order. */
    public final int[] board;
    /** The mode each square was rolled with, in grid order. */
    public final Square.Mode[] modes;
    /** The full generation, read back for square difficulties. */
    public final Board.Layout layout;

    /** Names indexed by player. */
    public final String[] names;
    /**
     * Colors indexed by player, parallel to names.
     */
    public final int[] colors;

    /** Our player index. */
    public final int me;
    /** A solo match, everything is local. */
    public final boolean practice;

    /**
     * Owner index per square, NOBODY when unclaimed. Guarded by this object's lock.
     */
    private final int[] owners;
    /** Squares we asked for but haven't had an answer to yet, so no double requests. */
    private final boolean[] pending;

    /** Squares the opponent was seen holding. */
    private final boolean[] theirs;
    /** Pace: elapsedMillis() when WE claimed each square, -1 when we haven't. */
    private final long[] claimedAt;
    /** Pace: elapsedMillis() when the opponent was seen holding each square, -1 when not. */
    private final long[] theirsAt;

    /** Endless: boards reported finished, and new boards rolled. */
    private int endlessDone;
    /**
     * Both counters only move through nextEndless and restoreEndless.
     */
    private int endlessBoards;
    /** Endless: time banked from an earlier run, the clock's base elapsed. */
    private long savedMillis;

    /**
     * Moves forward only: WAITING, then COUNTDOWN, then PLAYING, then ENDED. ENDED is reachable
     * from any phase through end().
     */
    public enum Phase { WAITING, COUNTDOWN, PLAYING, ENDED }

    private volatile Phase phase = Phase.WAITING;
    /**
     * Long.MAX_VALUE means no countdown has been scheduled; elapsedMillis and claimClock test for
     * exactly this value.
     */
    private volatile long goAtMillis = Long.MAX_VALUE;
    private volatile long endedAtMillis;

    /** Where claim requests get sent. May be null. */
    private volatile @Nullable Listener listener;

    public interface Listener {
        void claimRequested(int square);
    }

    /** Whether the global shuffler may be used in this match. */
    public final boolean allowGlobalShuffler;
    /** Endless: a new board after each finished one. */
    public final boolean endless;
    /** Blackout: every square must be claimed to win. A bingo is not enough. */
    public final boolean blackout;
    /** Each player plays their own board; winning takes the full board. */
    public final boolean separate;
    /** A private online match. */
    public final boolean privateMatch;
    /** Daily challenge match. */
    public final boolean daily;
    /** Tier window the board was generated from. */
    public final int minTier;
    /**
     * Practice and solo matches get the window 1 to 10 from the shorter constructors.
     */
    public final int maxTier;
    /** Streaks, indexed by player. */
    public final int[] streaks;

    /** Time spent paused, kept off the clock. */
    private long pausedMillis;
    /**
     * Start of the running pause, 0 when not paused. Zero doubles as the flag, so a pause can
     * never begin at epoch zero.
     */
    private long pausedSince;

    /** The clock's time limit, 0 when there is none. */
    public volatile long timeLimitMillis;
    /**
     * Starts false only for online matches, which wait for setClock.
     */
    private volatile boolean clockReady;

    public ActiveMatch(String matchId, String worldId, long seed, String boardSeed, int size,
            String[] names, int[] colors, int me, boolean allowGlobalShuffler) {
        // Neither practice nor endless, so this builds an online-style match with no time limit
        // until setClock.
        this(matchId, worldId, seed, boardSeed, size, names, colors, me,
                allowGlobalShuffler, false, false);
    }

    /** An online match. */
    public static ActiveMatch online(String matchId, String worldId, long seed, String boardSeed,
            int size, String[] names, int[] colors, int me, boolean allowGlobalShuffler,
            boolean separate, boolean privateMatch, int minTier, int maxTier, int[] streaks) {
        // The practice, endless, blackout and daily flags are false: the constructor only allows
        // blackout and daily in practice.
        return new ActiveMatch(matchId, worldId, seed, boardSeed, size, names, colors, me,
                allowGlobalShuffler, false, false, false, separate, privateMatch, false, minTier,
                maxTier, streaks);
    }

    /** A daily challenge. */
    public static ActiveMatch daily(String matchId, String worldId, long seed, String boardSeed,
            int size, boolean blackout, String name, int color, int streak) {
        // Daily goes through as practice, or the constructor would clear the daily flag. The tier
        // window 1 to 10 is fixed.
        return new ActiveMatch(matchId, worldId, seed, boardSeed, size, new String[] { name },
                new int[] { color }, 0, false, true, false, blackout, false, false,
                true, Difficulty.MIN, Difficulty.MAX, new int[] { streak });
    }

    /** A practice match. Local only. */
    public ActiveMatch(String matchId, String worldId, long seed, String boardSeed, int size,
            String name, int color, boolean allowGlobalShuffler) {
        this(matchId, worldId, seed, boardSeed, size, new String[] { name }, new int[] { color }, 0,
                allowGlobalShuffler, true, false, false);
    }

    /** A solo match, optionally blackout. */
    public static ActiveMatch solo(String matchId, String worldId, long seed, String boardSeed,
            int size, boolean blackout, String name, int color, boolean allowGlobalShuffler) {
        return new ActiveMatch(matchId, worldId, seed, boardSeed, size, new String[] { name },
                new int[] { color }, 0, allowGlobalShuffler, true, false, blackout);
    }

    /** Endless practice: a new board after each finished one. */
    public static ActiveMatch endless(String matchId, String worldId, long seed, String boardSeed,
            int size, boolean blackout, String name, int color, boolean allowGlobalShuffler) {
        return new ActiveMatch(matchId, worldId, seed, boardSeed, size, new String[] { name },
                new int[] { color }, 0, allowGlobalShuffler, true, true, blackout);
    }

    private ActiveMatch(String matchId, String worldId, long seed, String boardSeed, int size,
            String[] names, int[] colors, int me, boolean allowGlobalShuffler, boolean practice,
            boolean endless) {
        this(matchId, worldId, seed, boardSeed, size, names, colors, me, allowGlobalShuffler,
                practice, endless, false);
    }

    private ActiveMatch(String matchId, String worldId, long seed, String boardSeed, int size,
            String[] names, int[] colors, int me, boolean allowGlobalShuffler, boolean practice,
            boolean endless, boolean blackout) {
        this(matchId, worldId, seed, boardSeed, size, names, colors, me, allowGlobalShuffler,
                practice, endless, blackout, false, false, false,
                Difficulty.MIN, Difficulty.MAX, new int[names.length]);
    }

    private ActiveMatch(String matchId, String worldId, long seed, String boardSeed, int size,
            String[] names, int[] colors, int me, boolean allowGlobalShuffler, boolean practice,
            boolean endless, boolean blackout, boolean separate, boolean privateMatch,
            boolean daily, int minTier, int maxTier, int[] streaks) {
        this.matchId = matchId;
        this.worldId = worldId;
        this.seed = seed;
        this.boardSeed = boardSeed;
        this.size = size;
        this.minTier = minTier;
        this.maxTier = maxTier;
        // Must run before toWin() is used below for the time limit, since toWin reads board.length
        // through the layout.
        this.layout = Board.generate(boardSeed, size, allowGlobalShuffler, minTier, maxTier);
        this.board = layout.squares();
        this.modes = layout.modes();
        this.endless = endless;
        // Flags that only make sense in one kind of match are masked here, so the public finals
        // can be trusted without checking practice again.
        this.separate = separate && !practice;
        this.privateMatch = privateMatch && !practice;
        this.daily = daily && practice;
        // A streaks array of the wrong length is replaced by zeros so it can always be indexed by
        // player.
        this.streaks = streaks.length == names.length ? streaks : new int[names.length];
        // A board one square wide has nothing to fill, blackout would be a single claim.
        this.blackout = practice && blackout && size > 1;
        // Practice gets its limit from Scoring. Online matches and practice endless get no limit
        // here.
        this.timeLimitMillis = (practice && !endless) ? Scoring.soloTimeLimitMillis(layout, toWin()) : 0L;
        // Timed practice waits for setClock from the helper's spawn check; online and endless
        // run without one.
        this.clockReady = !practice || endless;
        this.allowGlobalShuffler = allowGlobalShuffler;
        this.names = names;
        this.colors = colors;
        this.me = me;
        this.practice = practice;
        this.owners = new int[board.length];
        Arrays.fill(owners, NOBODY);
        this.pending = new boolean[board.length];
        this.theirs  = new boolean[board.length];
        this.claimedAt = new long[board.length];
        this.theirsAt  = new long[board.length];
        Arrays.fill(claimedAt, -1L);
        Arrays.fill(theirsAt,  -1L);
    }

    public static @Nullable ActiveMatch current() {
        return current;
    }

    public static void set(@Nullable ActiveMatch match) {
        current = match;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public Square square(int index) {
        return Pool.get(board[index]);
    }

    public int difficulty(int index) {
        return Scoring.difficulty(layout, index);
    }

    public Square.Mode mode(int index) {
        return modes[index];
    }

    public int squares() {
        return board.length;
    }

    public synchronized Phase phase() {
        Phase p = phase;
        // The countdown ends by itself, nobody has to report it.
        if (p == Phase.COUNTDOWN && System.currentTimeMillis() >= goAtMillis) {
            phase = Phase.PLAYING;
            return Phase.PLAYING;
        }
        return p;
    }

    /** Count down to the given local time, unless the match is already playing or over. */
    public void startCountdown(long goAtLocalMillis) {
        // phase() is called first so an expired countdown is promoted to PLAYING and is not
        // restarted.
        if (phase() == Phase.PLAYING || phase == Phase.ENDED) return;
        this.goAtMillis = goAtLocalMillis;
        if (phase == Phase.WAITING) {
            phase = Phase.COUNTDOWN;
        }
    }

    /** Local time the countdown hits zero, the moment the clock starts. Long.MAX_VALUE before it is set. */
    public long goAtMillis() {
        return goAtMillis;
    }

    /** Freeze the clock for good. */
    public synchronized void end() {
        if (phase != Phase.ENDED) {
            endedAtMillis = System.currentTimeMillis();
            phase = Phase.ENDED;
        }
    }

    /** Time spent playing, from go to now, less pauses. Frozen once the match ends. */
    public synchronized long elapsedMillis() {
        // Before the countdown has a time, only banked endless time counts, for example 90000
        // restored from a save.
        if (goAtMillis == Long.MAX_VALUE) return savedMillis; // clock hasn't started, only banked time
        long end = phase == Phase.ENDED ? endedAtMillis : System.currentTimeMillis();
        // A pause that is still running counts up to the end point.
        long paused = pausedMillis + (pausedSince != 0 ? Math.max(0, end - Math.max(pausedSince, goAtMillis)) : 0);
        // Clamped at 0 so reads during the countdown, before go, do not go negative.
        return savedMillis + Math.max(0, end - goAtMillis - paused);
    }

    /** Time left against the limit, 0 once it's gone. */
    public long remainingMillis() {
        return Math.max(0, timeLimitMillis - elapsedMillis());
    }

    /** Pause or resume the clock. Claims keep working. See elapsedMillis. */
    public synchronized void setPaused(boolean paused) {
        // A second pause while paused, or a resume while running, is ignored, so pausedSince is
        // never overwritten.
        if (phase == Phase.ENDED || paused == (pausedSince != 0)) return;
        long now = System.currentTimeMillis();
        if (paused) {
            pausedSince = now;
        } else {
            // A pause that ended before go adds nothing, because elapsed time already starts at
            // go.
            if (now > goAtMillis) {
                pausedMillis += now - Math.max(pausedSince, goAtMillis);
            }
            pausedSince = 0;
        }
    }

    public synchronized int owner(int square) {
        return owners[square];
    }

    /** Squares completed by the given player. */
    public synchronized int score(int player) {
        // In a separate match the opponent's count is whatever they were seen holding.
        if (separate && player != me) {
            int n = 0;
            for (boolean t : theirs) { n += t ? 1 : 0; }
            return n;
        }
        int n = 0;
        for (int owner : owners) {
            if (owner == player) n++;
        }
        return n;
    }

    /** Squares to fill to win: the whole board for blackout or separate, otherwise a bingo. */
    public int toWin() {
        if (blackout || separate) return board.length;
        // In a normal match, Board.toWin decides how many squares make a bingo for this size.
        return Board.toWin(size);
    }

    /** Ask for the square. The owner arrives later through setOwner. */
    public void requestClaim(int square) {
        Listener l;
        synchronized (this) {
            // Drops claims outside play, on owned squares and on squares already asked for, so
            // detectors can call this every tick.
            if (phase() != Phase.PLAYING || owners[square] != NOBODY || pending[square]) return;
            pending[square] = true;
            l = listener;
        }
        // The listener is called outside the lock so it can call back into this object without
        // deadlock.
        if (l != null) l.claimRequested(square);
    }

    /** The authoritative owner arrives. */
    public synchronized void setOwner(int square, int player) {
        // Pace: the first claim of a square records its time.
        if (owners[square] == NOBODY && player != NOBODY && claimedAt[square] < 0) {
            claimedAt[square] = claimClock();
        }
        owners[square] = player;
        pending[square] = false;
    }

    /** The rival was seen holding it. Additive only. */
    public synchronized void setTheirs(int square) {
        if (!theirs[square]) {
            theirs[square] = true;
            // Stays -1 when the sighting comes before the clock has started.
            theirsAt[square] = claimClock();
        }
    }

    public synchronized boolean theirs(int square) {
        return theirs[square];
    }

    /**
     * When the player claimed the square, on this match's clock, -1 if not. A separate
     * match's opponent uses the time they were seen holding it.
     */
    public synchronized long claimedAt(int square, int player) {
        if (separate && player != me) return theirsAt[square];
        return owners[square] == player ? claimedAt[square] : -1;
    }

    /** Elapsed time, or -1 before the clock has started. */
    private long claimClock() {
        // -1 until the countdown has passed, so claims made during setup record no pace time.
        return (goAtMillis != Long.MAX_VALUE && System.currentTimeMillis() >= goAtMillis)
                ? elapsedMillis() : -1;
    }

    /** The rival's squares as an owner array, -1 where not seen. */
    public synchronized int[] theirsSnapshot() {
        int [] out = new int[board.length];
        for (int i = 0; i < out.length; i++) {
            // The rival index is 1 - me, which assumes exactly two players, indices 0 and 1.
            out[i] = theirs[i] ? (1 - me) : -1;
        }
        return out;
    }

    /** A request was answered, the square can be asked for again. */
    public synchronized void clearPending(int square) {
        pending[square] = false;
    }

    /** False until the time limit is known. */
    public boolean clockReady() {
        return clockReady;
    }

    /** Set the time limit; only taken while waiting and before a clock is ready. */
    public void setClock(long millis) {
        // A limit that arrives after the countdown has begun is dropped, but the clock is still
        // marked ready.
        if (phase == Phase.WAITING && !clockReady) {
            timeLimitMillis = millis;
        }
        clockReady = true;
    }

    public synchronized int endlessDone() {
        return endlessDone;
    }

    public synchronized int endlessBoards() {
        return endlessBoards;
    }

    /**
     * Endless: if the board is done, roll a new one. The squares are replaced in place so
     * everyone holding the arrays sees it. False when the board isn't done yet.
     */
    public synchronized boolean nextEndless() {
        // Counts every report, even when the board turns out not to be finished.
        endlessDone++;
        int mine = 0;
        // Counts squares owned by anyone. Endless is solo, so this is our count.
        for (int o : owners) mine += (o == NOBODY) ? 0 : 1;
        if (mine < toWin()) return false;
        int prev = board[0];
        // Rerolls at most 20 times. If every roll matches, the last one is kept anyway.
        for (int tries = 0; tries < 20; tries++) {
            Board.Layout next = Board.generate(Board.newSeed(), size, allowGlobalShuffler);
            System.arraycopy(next.squares(), 0, board, 0, board.length);
            System.arraycopy(next.modes(), 0, modes, 0, modes.length);
            // A one-square board that rolled the same square is not a new board.
            if (board.length == 1 && board[0] == prev) continue;
            break;
        }
        endlessBoards++;
        Arrays.fill(owners, NOBODY);
        Arrays.fill(pending, false);
        // theirs and theirsAt are not reset. Endless is practice, so no rival ever fills them.
        Arrays.fill(claimedAt, -1);
        return true;
    }

    /** Mid-run resume. Clock continues from what was already banked. */
    public synchronized void restoreEndless(int @Nullable [] board, Square.Mode @Nullable [] modes, int @Nullable [] owners,
            int done, int boards, long playedMillis) {
        // A saved board of a different size is ignored, and only the counters and banked time are
        // restored.
        if (board != null && modes != null && owners != null
                && board.length == this.board.length) {
            System.arraycopy(board, 0, this.board, 0, board.length);
            System.arraycopy(modes, 0, this.modes, 0, modes.length);
            System.arraycopy(owners, 0, this.owners, 0, owners.length);
        }
        this.endlessDone = done;
        this.endlessBoards = boards;
        // Becomes the clock's base: elapsedMillis adds live time on top of this.
        this.savedMillis = playedMillis;
    }

    /** A copy of the current board's owners. */
    public synchronized int[] ownersSnapshot() {
        return owners.clone();
    }
}
