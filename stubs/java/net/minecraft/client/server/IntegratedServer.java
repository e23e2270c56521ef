// Stand-in for Minecraft's IntegratedServer: the singleplayer server, run in the client's JVM and ticked from the
// client thread, with the world's commands setting and guest command access.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
	private boolean guestCommands, worldCommands;

	public IntegratedServer(Path worldFolder) {
		super(worldFolder);
	}

	public void setGuestCommandAccess(boolean allowed) {
		guestCommands = allowed;
	}

	public void setWorldAllowCommands(boolean allowed) {
		worldCommands = allowed;
	}

	/** Whether commands are open to the world's players (stand-in helper). */
	public boolean commandsAllowed() {
		return guestCommands && worldCommands;
	}
}
