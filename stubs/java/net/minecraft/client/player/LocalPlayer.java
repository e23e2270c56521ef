// Stand-in for the client's player: in singleplayer it reads the integrated server's player, and keeps the way
// it looks (yaw, 0 facing +z).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
	private final ServerPlayer server;
	private float yRot;

	public LocalPlayer(ServerPlayer server) {
		this.server = server;
	}

	public UUID getUUID() {
		return server.getUUID();
	}

	public Vec3 position() {
		return server.position();
	}

	public double getY() {
		return position().y;
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}
}
