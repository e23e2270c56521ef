package fenvivex;

import static org.junit.jupiter.api.Assertions.*;

import fenvivex.square.Pool;

import org.junit.jupiter.api.Test;

class FenviVexTest {
    @Test
    void onInitializeLogsThePoolItLoaded() {
        // The loader's log must carry this exact line, with the pool's current size and hash.
        assertTrue(Loaded.LOG.contains("Minecraft Bingo loaded: " + Pool.squares().size() + " squares (pool " + Pool.hash() + ")"),
                Loaded.LOG);
    }
}
