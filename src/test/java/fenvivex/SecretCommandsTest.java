package fenvivex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import fenvivex.match.TestWorld;

import org.junit.jupiter.api.Test;

class SecretCommandsTest {
    @Test
    void enableResendsPermissionsThenCommandsAndStopClears() {
        TestWorld w = new TestWorld(TestWorld.WORLD);
        assertFalse(SecretCommands.enabled(w.player.getUUID()));
        SecretCommands.enable(w.server, w.player);
        assertTrue(SecretCommands.enabled(w.player.getUUID()));
        // Only the first word of each sent line is compared: the permission level must go out
        // before the commands.
        assertEquals(List.of("permission_level", "commands"), w.player.sent.stream().map(s -> s.split(" ")[0]).toList());
        // Stopping the server must forget every enabled player.
        w.server.stopServer();
        assertFalse(SecretCommands.enabled(w.player.getUUID()));
    }
}
