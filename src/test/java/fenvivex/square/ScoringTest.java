package fenvivex.square;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScoringTest {
    private static final Board.Layout BOARD = Board.generate("ab".repeat(200), 5, false);

    @Test
    void soloTimeLimitAndPlannedClockClamp() {
        // Limit: head start plus 13 average board minutes, times the solo factor, rounded up to
        // whole minutes.
        double minutes = (Scoring.HEAD_START_MINUTES + Scoring.averageMinutes(BOARD) * 13) * Scoring.SOLO_TIME_FACTOR;
        long limit = Scoring.soloTimeLimitMillis(BOARD, 13);
        assertEquals((long) Math.ceil(minutes) * 60_000L, limit);
        double shown = limit / 60_000.0;
        // Planned minutes clamp the clock: 0 gives 0.85 of the limit, 10,000 gives 3 times it.
        assertEquals((long) Math.ceil(shown * 0.85) * 60_000L, Scoring.soloClockMillis(BOARD, 13, 0));
        assertEquals((long) Math.ceil(shown * 3) * 60_000L, Scoring.soloClockMillis(BOARD, 13, 10_000));
        assertEquals((long) Math.ceil((2 + shown / 1.5) * 1.5) * 60_000L, Scoring.soloClockMillis(BOARD, 13, shown / 1.5));
    }

    @Test
    void boardRatingFollowsMeanDifficulty() {
        // 250 rating points per point of mean difficulty away from 4.55.
        assertEquals(Math.round(1000 + 250 * (Scoring.averageDifficulty(BOARD) - 4.55)), Scoring.boardRating(BOARD));
        Board.Layout empty = new Board.Layout(new int[0], new Square.Mode[0]);
        assertEquals(1000, Scoring.boardRating(empty));
        assertEquals(Scoring.POOL_AVERAGE_MINUTES, Scoring.averageMinutes(empty));
        assertEquals(Difficulty.FREE, Difficulty.of(0));
        assertEquals(Difficulty.NEARLY_IMPOSSIBLE, Difficulty.of(12));
    }

    @Test
    void eloWinsAndLosses() {
        assertEquals(0.5, Scoring.expectedScore(1000, 1000));
        assertEquals(-16, Scoring.soloLoss(1000, 1000));
        // The true flag doubles the change: -16 becomes -32.
        assertEquals(-32, Scoring.soloLoss(1000, 1000, true));
        assertEquals(16, Scoring.soloWin(1000, 1000, 0.5));
        assertEquals(13, Scoring.soloWin(1000, 1000, -3));
        assertEquals(19, Scoring.soloWin(1000, 1000, 7));
        assertEquals(38, Scoring.soloWin(1000, 1000, 1, true));
        assertEquals(1, Scoring.soloWin(3000, 500, 0));
    }
}
