package fenvivex.square;

/**
 * Generator profile (tier mix + completion pace) and colour for each of the 10 solo-mode levels.
 * The time limit is the recipe-based estimate (Scoring.expectedMinutes) times this level's factor.
 */
public enum SoloLevel {

    /**
     * Colours are packed ARGB ints with alpha FF. Each tierShare row sums to 1, and timeFactor
     * falls as the level rises, so harder levels get less time.
     */
    FREE("Free", 0xFF55FF55, new double[]{1.0, 0.0, 0.0, 0.0}, 1.6),
    EASY("Easy", 0xFF8CFF5A, new double[]{0.75, 0.25, 0.0, 0.0}, 1.3),
    CASUAL("Casual", 0xFFC8FF4D, new double[]{0.55, 0.35, 0.10, 0.0}, 1.1),
    NORMAL("Normal", 0xFFFFF04D, new double[]{0.40, 0.35, 0.20, 0.05}, 0.95),
    TRICKY("Tricky", 0xFFFFD040, new double[]{0.25, 0.40, 0.28, 0.07}, 0.85),
    HARD("Hard", 0xFFFFA53D, new double[]{0.15, 0.35, 0.38, 0.12}, 0.75),
    BRUTAL("Brutal", 0xFFFF7A3D, new double[]{0.05, 0.30, 0.45, 0.20}, 0.65),
    INSANE("Insane", 0xFFFF4D4D, new double[]{0.0, 0.20, 0.50, 0.30}, 0.58),
    EXTREME("Extreme", 0xFFE040FF, new double[]{0.0, 0.10, 0.45, 0.45}, 0.50),
    NEARLY_IMPOSSIBLE("NEARLY Impossible", 0xFFB040FF, new double[]{0.0, 0.0, 0.35, 0.65}, 0.42);

    public final String title;
    public final int color;

    /** Tier weight ([0]=easy .. [3]=hard); sums to 1. */
    final double[] tierShare;

    /** Multiplier applied to the recipe-based time estimate to form this level's time limit. */
    private final double timeFactor;

    SoloLevel(String title, int color, double[] tierShare, double timeFactor) {
        this.title = title;
        this.color = color;
        this.tierShare = tierShare;
        this.timeFactor = timeFactor;
    }

    public double[] tierShare() {
        // Returns a copy so callers cannot alter the shared per-level array; same-package code
        // reads the field directly without copying.
        return tierShare.clone();
    }

    /** 1-based level number. */
    public int number() {
        return ordinal() + 1;
    }

    /** Level for a 1-based number, clamped to the valid range. */
    public static SoloLevel of(int number) {
        SoloLevel[] values = values();
        // Out-of-range numbers clamp rather than throw: 0 or negative gives FREE, 11 or more gives
        // NEARLY_IMPOSSIBLE.
        return values[Math.max(1, Math.min(values.length, number)) - 1];
    }

    /** Per-level rating (easier levels are rated lower). */
    public int rating() {
        // Steps of 200 from 600, so FREE is 600 and NEARLY_IMPOSSIBLE is 2400.
        return 600 + 200 * ordinal();
    }

    /** Time budget in millis: the recipe-based estimate scaled by this level, rounded up to whole minutes. */
    public long timeLimitMillis(int[] board, int size) {
        // Rounds up after scaling, e.g. 20 estimated minutes at factor 0.95 gives 19.0, which
        // stays 19 minutes (1,140,000 ms).
        double minutes = Math.ceil(Scoring.expectedMinutes(Scoring.averageMinutes(board), size) * timeFactor);
        return (long) minutes * 60_000L;
    }
}
