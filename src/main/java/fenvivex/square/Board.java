package fenvivex.square;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

// Board generation: seed + size + shuffler flag + tier band -> always the same
// board. Changing anything here changes boards.
/** Deterministic seed → board. */
public final class Board {
    // Allowed board sizes.
    public static final int MIN_SIZE = 1;
    /**
     * Capped at 10 so size * size is at most 100 and can't overflow the int arithmetic below.
     */
    public static final int MAX_SIZE = 10;

    /**
     * A strict majority of cells, e.g. size 5: 25 / 2 + 1 = 13; size 1: 1.
     */
    public static int toWin(int size) {
        return size * size / 2 + 1;
    }

    /**
     * 200 random bytes give a 400-character hex seed, enough digits to draw every square and mode
     * without running out.
     */
    public static final int SEED_BYTES = 200;

    /** Generation version tag. */
    public static final String VERSION = "b5";

    private Board() {
    }

    public static String newSeed() {
        byte[] bytes = new byte[SEED_BYTES];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** Layout plus, per cell, the specific way that tile has to be earned. */
    public record Layout(int[] squares, Square.Mode[] modes) {
    }

    /**
     * Uses the full 1-10 band.
     */
    public static Layout generate(String seedHex, int size, boolean shufflerOnly) {
        return generate(seedHex, size, shufflerOnly, Difficulty.MIN, Difficulty.MAX);
    }

    /** The ways a square is available on this shuffler setting, within a tier band. */
    private static List<Square.Mode> ways(Square q, boolean shuffler, int min, int max) {
        // Order OBTAIN, MINE, TOUCH is fixed; a mode is chosen by index into this list, so
        // reordering changes boards.
        List<Square.Mode> ways = new ArrayList<>(3);
        if (q.obtainable(shuffler) && inRange(q.tier(Square.Mode.OBTAIN), min, max)) ways.add(Square.Mode.OBTAIN);
        if (q.minable(shuffler) && inRange(q.tier(Square.Mode.MINE), min, max)) ways.add(Square.Mode.MINE);
        if (q.touchable(shuffler) && inRange(q.tier(Square.Mode.TOUCH), min, max)) ways.add(Square.Mode.TOUCH);
        return ways;
    }

    private static boolean inRange(int tier, int min, int max) {
        return tier >= min && tier <= max;
    }

    /**
     * Layout plus how each square is earned. If the band alone can't fill the
     * board, it widens a difficulty step at a time until it can or it spans 1-10;
     * the board is capped at the number of squares available.
     */
    public static Layout generate(String seedHex, int size, boolean shufflerOnly, int minDifficulty, int maxDifficulty) {
        List<Square> pool = Pool.squares();
        List<Integer> available = new ArrayList<>();
        // Swapped bounds are tolerated, and both are clamped to the ladder.
        int min = Math.max(Difficulty.MIN, Math.min(minDifficulty, maxDifficulty));
        int max = Math.min(Difficulty.MAX, Math.max(minDifficulty, maxDifficulty));
        while (true) {
            available.clear();
            for (int i = 0; i < pool.size(); i++) {
                if (!ways(pool.get(i), shufflerOnly, min, max).isEmpty()) available.add(i);
            }
            // Stops once the board can be filled, or once the band is already 1-10 and can't widen
            // further.
            if (available.size() >= size * size || (min == Difficulty.MIN && max == Difficulty.MAX)) break;
            min = Math.max(Difficulty.MIN, min - 1);
            max = Math.min(Difficulty.MAX, max + 1);
        }
        // With too few squares, the board gets fewer cells than size * size.
        int cells = Math.min(size * size, available.size());
        // The seed is read as one unsigned big number and consumed as mixed-radix digits.
        BigInteger r = new BigInteger(1, HexFormat.of().parseHex(seedHex));

        // Pass 1 chooses which squares, drawing seed digits without replacement;
        // pass 2 picks each one's way among those valid on this setting.
        int[] squares = new int[cells];
        for (int i = 0; i < cells; i++) {
            // Each digit's radix is the number of squares still left, so no square repeats.
            BigInteger[] qr = r.divideAndRemainder(BigInteger.valueOf(available.size()));
            int index = qr[1].intValue();
            // remove(int) by index, not by value; the list shrinks by one each draw.
            squares[i] = available.remove(index);
            r = qr[0];
        }
        Square.Mode[] modes = new Square.Mode[cells];
        for (int i = 0; i < cells; i++) {
            List<Square.Mode> ways = ways(pool.get(squares[i]), shufflerOnly, min, max);
            // The digit is consumed only when there's a real choice, so single-way squares don't
            // shift later draws.
            if (ways.size() > 1) {
                BigInteger[] qr = r.divideAndRemainder(BigInteger.valueOf(ways.size()));
                modes[i] = ways.get(qr[1].intValue());
                r = qr[0];
            } else {
                // Never empty: every square in available had at least one way in the final band.
                modes[i] = ways.getFirst();
            }
        }
        return new Layout(squares, modes);
    }
}
