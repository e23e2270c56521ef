package fenvivex;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players who have unlocked the secret commands. The set is cleared when the
 * server stops.
 */
public final class SecretCommands {
    /**
     * Concurrent set, since it is read while checking commands and cleared from the server-stopped
     * callback.
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    private SecretCommands() {}

    public static void register() {
        // Clearing on stop means unlocks never carry over into the next world or server session.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ENABLED.clear());
    }

    public static boolean enabled(UUID player) {
        return ENABLED.contains(player);
    }

    /**
     * Adding the same player twice is harmless; the resend below still happens.
     */
    public static void enable(MinecraftServer server, ServerPlayer player) {
        ENABLED.add(player.getUUID());
        // Resend the permission level and the command tree so the client
        // sees the newly unlocked commands.
        server.getPlayerList().sendPlayerPermissionLevel(player);
        // Must come after the permission level is sent, so the rebuilt tree is filtered with the
        // new level.
        server.getCommands().sendCommands(player);
    }
}
