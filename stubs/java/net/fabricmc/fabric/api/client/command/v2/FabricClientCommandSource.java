// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command (this client's player).
package net.fabricmc.fabric.api.client.command.v2;

/**
 * Empty; Fabric's has sendFeedback, sendError, getClient and getPlayer.
 */
public interface FabricClientCommandSource {
}
