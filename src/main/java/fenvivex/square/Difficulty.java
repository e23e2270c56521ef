package fenvivex.square;

/**
 * The rating system's difficulty scale. Squares are tiered against this ladder;
 * a board averages its squares back onto it.
 */
public enum Difficulty {
    /**
     * Order is the tier number (ordinal + 1); reordering changes every tier and rating.
     */
    FREE("Free", 0xFF55FF55, 0.5),
    EASY("Easy", 0xFF8CFF5A, 0.8),
    CASUAL("Casual", 0xFFC8FF4D, 1.2),
    NORMAL("Normal", 0xFFFFF04D, 1.9),
    TRICKY("Tricky", 0xFFFFD040, 2.9),
    HARD("Hard", 0xFFFFA53D, 4.5),
    BRUTAL("Brutal", 0xFFFF7A3D, 7.0),
    INSANE("Insane", 0xFFFF4D4D, 11.0),
    EXTREME("Extreme", 0xFFE040FF, 17.0),
    NEARLY_IMPOSSIBLE("NEARLY Impossible", 0xFFB040FF, 26.0);

    public static final int MIN = 1;
    public static final int MAX = 10;

    public final String title;
    public final int color;
    /** Estimated solve time; the board's arithmetic mean feeds the time limit. */
    public final double minutes;

    Difficulty(String title, int color, double minutes) {
        this.title = title;
        this.color = color;
        this.minutes = minutes;
    }

    public int number() {
        return ordinal() + 1;
    }

    /** Clamped lookup. */
    public static Difficulty of(int number) {
        // Clamps out-of-range numbers, e.g. 0 -> FREE, 12 -> NEARLY_IMPOSSIBLE.
        return values()[Math.max(MIN, Math.min(values().length, number)) - 1];
    }
}
