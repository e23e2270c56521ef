package fenvivex.square;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class BoardTest {
    /**
     * 400 hex characters, the same length newSeed() gives.
     */
    private static final String SEED = "0123456789abcdef".repeat(25);

    @Test
    void sameSeedGivesSameBoardOfDistinctSquares() {
        Board.Layout a = Board.generate(SEED, 5, false);
        Board.Layout b = Board.generate(SEED, 5, false);
        assertArrayEquals(a.squares(), b.squares());
        assertArrayEquals(a.modes(), b.modes());
        assertEquals(25, Arrays.stream(a.squares()).distinct().count());
        // A fresh random seed is expected to give a different board.
        assertFalse(Arrays.equals(a.squares(), Board.generate(Board.newSeed(), 5, false).squares()));
        for (int i = 0; i < 25; i++) {
            Square q = Pool.get(a.squares()[i]);
            assertTrue(q.tier(a.modes()[i]) >= 1, "a way with a real tier");
            assertFalse(a.modes()[i] == Square.Mode.OBTAIN && !q.obtainable(false), "no shuffler-only way");
        }
    }

    @Test
    void everySizeFillsAndTheBandWidensWhenTooNarrow() {
        for (int size = Board.MIN_SIZE; size <= Board.MAX_SIZE; size++) {
            assertEquals(size * size, Board.generate(Board.newSeed(), size, false).squares().length);
        }
        // A band of tier 10 alone can't fill 25 squares, so generation has to widen it.
        Board.Layout narrow = Board.generate(SEED, 5, false, 10, 10);
        assertEquals(25, narrow.squares().length);
        int min = 10;
        for (int i = 0; i < 25; i++) min = Math.min(min, Scoring.difficulty(narrow, i));
        assertTrue(min < 10, "the band widened below tier 10");
        // Worked numbers: 1 square needs 1 to win, and 25 squares need 13, a majority.
        assertEquals(1, Board.toWin(1));
        assertEquals(13, Board.toWin(5));
        assertEquals(400, Board.newSeed().length());
        HexFormat.of().parseHex(Board.newSeed());
    }
}
