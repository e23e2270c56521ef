package fenvivex.match;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import fenvivex.square.Board;
import fenvivex.square.Square;

import org.junit.jupiter.api.Test;

class ActiveMatchTest {
    private static ActiveMatch solo(int size, boolean blackout) {
        // Fixed name, world and player; only board size and blackout vary.
        return ActiveMatch.solo("m", "bingo-test", 1, Board.newSeed(), size, blackout, "Alex", 0xFF0000, false);
    }

    @Test
    void phasesAndClock() throws InterruptedException {
        ActiveMatch match = solo(3, false);
        assertEquals(ActiveMatch.Phase.WAITING, match.phase());
        assertEquals(0, match.elapsedMillis());
        // Nothing ticks the match; the phase moves from COUNTDOWN to PLAYING only because the 60
        // ms have passed by the time it is read.
        match.startCountdown(System.currentTimeMillis() + 60);
        assertEquals(ActiveMatch.Phase.COUNTDOWN, match.phase());
        Thread.sleep(80);
        assertEquals(ActiveMatch.Phase.PLAYING, match.phase(), "the countdown ends by itself");
        match.setPaused(true);
        Thread.sleep(150);
        match.setPaused(false);
        // About 20 ms of play came before the 150 ms pause, so a value near 150 would mean paused
        // time was counted.
        assertTrue(match.elapsedMillis() < 120, "the pause is kept off the clock");
        match.end();
        long frozen = match.elapsedMillis();
        Thread.sleep(30);
        assertEquals(frozen, match.elapsedMillis());
        assertEquals(ActiveMatch.Phase.ENDED, match.phase());
        // ENDED is final: a new countdown leaves the phase as it is.
        match.startCountdown(System.currentTimeMillis());
        assertEquals(ActiveMatch.Phase.ENDED, match.phase());
    }

    @Test
    void claimsReachTheListenerOnlyWhilePlayingAndOnce() {
        ActiveMatch match = solo(3, false);
        List<Integer> asked = new ArrayList<>();
        match.setListener(asked::add);
        match.requestClaim(0);
        assertTrue(asked.isEmpty(), "not before PLAYING");
        match.startCountdown(System.currentTimeMillis() - 1);
        // A pending square is asked for once; a repeat request is dropped until clearPending, and
        // an owned square isn't asked for again.
        match.requestClaim(0);
        match.requestClaim(0);
        assertEquals(List.of(0), asked);
        match.clearPending(0);
        match.requestClaim(0);
        assertEquals(List.of(0, 0), asked);
        match.setOwner(0, 0);
        match.requestClaim(0);
        assertEquals(2, asked.size());
        assertEquals(0, match.owner(0));
        assertEquals(1, match.score(0));
        assertTrue(match.claimedAt(0, 0) >= 0);
        assertEquals(-1, match.claimedAt(1, 0));
    }

    @Test
    void toWinAndClock() {
        // The shown values fit a majority of the squares: 9 → 5, 25 → 13 (Board.toWin), 1 → 1;
        // blackout needs all of them.
        assertEquals(5, solo(3, false).toWin());
        assertEquals(9, solo(3, true).toWin());
        assertEquals(1, solo(1, true).toWin(), "a one-square blackout is a bingo");
        ActiveMatch separate = ActiveMatch.online("m", "bingo-m", 1, Board.newSeed(), 3, new String[] {"A", "B"},
                new int[] {1, 2}, 0, false, true, false, 1, 10, new int[2]);
        assertEquals(9, separate.toWin());
        separate.setTheirs(4);
        assertEquals(1, separate.score(1));
        assertTrue(separate.clockReady(), "online matches don't wait for the helper");
        ActiveMatch solo = solo(3, false);
        assertFalse(solo.clockReady(), "a timed practice match waits for its clock");
        solo.setClock(60_000);
        assertEquals(60_000, solo.timeLimitMillis);
        // Once the clock is set, later calls keep the first limit.
        solo.setClock(5);
        assertEquals(60_000, solo.timeLimitMillis, "a ready clock keeps its limit");
        assertTrue(ActiveMatch.endless("m", "w", 1, Board.newSeed(), 2, false, "A", 1, false).clockReady());
    }

    @Test
    void endlessRerollsAFinishedBoardAndRestores() {
        ActiveMatch match = ActiveMatch.endless("m", "bingo-e", 1, Board.newSeed(), 2, false, "Alex", 1, false);
        assertEquals(0, match.timeLimitMillis);
        match.startCountdown(System.currentTimeMillis() - 1);
        // On a 2x2 board toWin is 2 (a majority of 4); nextEndless only rerolls once the last
        // needed square is owned, then resets every owner to -1.
        for (int i = 0; i < match.toWin() - 1; i++) match.setOwner(i, 0);
        assertFalse(match.nextEndless());
        match.setOwner(match.toWin() - 1, 0);
        assertTrue(match.nextEndless());
        assertEquals(1, match.endlessBoards());
        assertEquals(2, match.endlessDone());
        assertArrayEquals(new int[] {-1, -1, -1, -1}, match.ownersSnapshot());

        ActiveMatch resumed = ActiveMatch.endless("m", "bingo-e", 1, Board.newSeed(), 2, false, "Alex", 1, false);
        int[] board = match.board.clone();
        Square.Mode[] modes = match.modes.clone();
        // Restores board, modes and owners plus the counters and elapsed time; two squares owned
        // by player 0 give a score of 2.
        resumed.restoreEndless(board, modes, new int[] {0, -1, -1, 0}, 3, 1, 90_000);
        assertArrayEquals(board, resumed.board);
        assertEquals(2, resumed.score(0));
        assertEquals(90_000, resumed.elapsedMillis());
        resumed.restoreEndless(new int[9], modes, new int[9], 4, 2, 5);
        assertArrayEquals(board, resumed.board, "a board of another size is ignored");
        assertEquals(2, resumed.endlessBoards());
    }
}
