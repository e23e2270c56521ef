package fenvivex.square;

/** Rating and time-limit arithmetic. */
public final class Scoring {
    /** Elo K-factor. */
    public static final int K = 32;

    /** Minutes added to every solo time limit before scaling. */
    public static final double HEAD_START_MINUTES = 2.0;

    /** Scale applied to the solo time limit. */
    public static final double SOLO_TIME_FACTOR = 1.3;

    /** Estimated minutes used for a board with no tiles. */
    public static final double POOL_AVERAGE_MINUTES = 3.89;

    /** Average tier used for a board with no tiles; boards rate above or below
     *  1000 by their distance from it, at RATING_PER_STEP per step. */
    public static final double POOL_AVERAGE_DIFFICULTY = 4.55;
    /**
     * E.g. a board averaging 5.55 rates 1000 + 250 * 1.0 = 1250.
     */
    public static final double RATING_PER_STEP = 250;

    /** Scale applied to the planned pace in the solo clock. */
    public static final double PLANNED_SLACK = 1.5;

    private Scoring() {
    }

    /** A tile's difficulty: the tier of the way it has to be earned. */
    public static int difficulty(Board.Layout board, int tile) {
        Square square = Pool.get(board.squares()[tile]);
        return square.tier(board.modes()[tile]);
    }

    /** The board's estimated minutes per tile: the arithmetic mean over its tiles. */
    public static double averageMinutes(Board.Layout board) {
        double total = 0;
        // Averages the minutes of each tile's tier, not the tier itself, so hard tiles weigh far
        // more.
        for (int i = 0; i < board.squares().length; i++) total += Difficulty.of(difficulty(board, i)).minutes;
        // An empty board uses the pool average instead of dividing by zero.
        return board.squares().length == 0 ? POOL_AVERAGE_MINUTES : total / board.squares().length;
    }

    /** The board's mean difficulty on the 1-10 ladder, fractional. */
    public static double averageDifficulty(Board.Layout board) {
        double total = 0;
        for (int i = 0; i < board.squares().length; i++) total += difficulty(board, i);
        return board.squares().length == 0 ? POOL_AVERAGE_DIFFICULTY : total / board.squares().length;
    }

    /** The board's tier: its mean difficulty, rounded. */
    public static Difficulty boardDifficulty(Board.Layout board) {
        return Difficulty.of((int) Math.round(averageDifficulty(board)));
    }

    /** Solo time limit: head start plus estimated minutes for the tiles needed,
     *  scaled by SOLO_TIME_FACTOR and rounded up to whole minutes. */
    public static long soloTimeLimitMillis(Board.Layout board, int toWin) {
        double minutes = HEAD_START_MINUTES + averageMinutes(board) * toWin;
        // E.g. average 1.9 and toWin 13: (2 + 24.7) * 1.3 = 34.71, rounded up to 35 minutes.
        return (long) Math.ceil(minutes * SOLO_TIME_FACTOR) * 60_000L;
    }

    /** Solo clock from a planned pace, kept between 0.85x and 3x the plain
     *  time limit and rounded up to whole minutes. */
    public static long soloClockMillis(Board.Layout board, int toWin, double plannedMinutes) {
        double shown = soloTimeLimitMillis(board, toWin) / 60_000.0;
        double minutes = (HEAD_START_MINUTES + plannedMinutes) * PLANNED_SLACK;
        // Clamped to between 0.85x and 3x the plain limit, e.g. plain limit 35 gives 29.75 to 105
        // minutes.
        minutes = Math.max(shown * 0.85, Math.min(shown * 3.0, minutes));
        return (long) Math.ceil(minutes) * 60_000L;
    }

    /** What a board is worth, in rating, by its mean difficulty. */
    public static int boardRating(Board.Layout board) {
        return (int) Math.round(1000 + RATING_PER_STEP * (averageDifficulty(board) - POOL_AVERAGE_DIFFICULTY));
    }

    /** Elo expected score of rA against rB. */
    public static double expectedScore(double rA, double rB) {
        // E.g. equal ratings give 0.5; 400 points higher gives about 0.91.
        return 1.0 / (1.0 + Math.pow(10, (rB - rA) / 400));
    }

    /** A solo loss's rating change (negative). */
    public static int soloLoss(long rating, int boardRating) {
        // E.g. equal ratings: round(32 * -0.5) = -16.
        return (int) Math.round(K * -expectedScore(rating, boardRating));
    }

    /** {@link #soloLoss}, doubled on a blackout. */
    public static int soloLoss(long rating, int boardRating, boolean blackout) {
        return soloLoss(rating, boardRating) * (blackout ? 2 : 1);
    }

    /** {@link #soloWin}, doubled on a blackout. */
    public static int soloWin(long rating, int boardRating, double timeLeft, boolean blackout) {
        return soloWin(rating, boardRating, timeLeft) * (blackout ? 2 : 1);
    }

    /** A solo win's rating change, scaled from 0.8x to 1.2x by the fraction of
     *  time left, and at least 1. */
    public static int soloWin(long rating, int boardRating, double timeLeft) {
        // timeLeft is clamped to 0-1; out-of-range values give the 0.8x or 1.2x ends.
        double multiplier = 0.8 + 0.4 * Math.max(0, Math.min(1, timeLeft));
        // E.g. equal ratings with half the time left: 32 * 0.5 * 1.0 = 16; a heavily favoured win
        // still gives 1.
        return (int) Math.max(1, Math.round(K * (1.0 - expectedScore(rating, boardRating)) * multiplier));
    }
}
