// Stand-in for Minecraft's PlayerList: the players on a server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class PlayerList {
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	/**
	 * Starts at 10 here; the game takes it from its settings.
	 */
	private int viewDistance = 10;

	public int getViewDistance() {
		return viewDistance;
	}

	public void setViewDistance(int chunks) {
		viewDistance = chunks;
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public @Nullable ServerPlayer getPlayer(UUID uuid) {
		for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
		return null;
	}

	/** A player joins: listed and put in its level. */
	public void placeNewPlayer(ServerPlayer player) {
		players.add(player);
		player.level().addFreshEntity(player);
	}

	/** Sends the player's client its permission level (recorded in ServerPlayer.sent). */
	public void sendPlayerPermissionLevel(ServerPlayer player) {
		player.sent.add("permission_level " + player.permissions());
	}
}
