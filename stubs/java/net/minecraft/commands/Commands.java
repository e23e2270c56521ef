// Stand-in for Minecraft's Commands: the server's commands; sendCommands sends a player the command tree its
// permissions allow (recorded in ServerPlayer.sent).
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

public class Commands {
	public void sendCommands(ServerPlayer player) {
		player.sent.add("commands " + player.permissions());
	}
}
