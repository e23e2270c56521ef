// Stand-in for the client's level: in singleplayer it shows the integrated server's level (its blocks, biomes and
// entities), plus entities that exist only on this client.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
	private final ServerLevel server;
	private final Map<Integer, Entity> own = new HashMap<>();

	public ClientLevel(ServerLevel server) {
		super(server.dimension(), true);
		this.server = server;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return server.getBlockState(pos);
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		return server.getNoiseBiome(quartX, quartY, quartZ);
	}

	@Override
	public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
		return server.getUncachedNoiseBiome(quartX, quartY, quartZ);
	}

	/** Adds a client-only entity. */
	public synchronized void addEntity(Entity entity) {
		own.put(entity.getId(), entity);
	}

	public synchronized void removeEntity(int id, Entity.RemovalReason reason) {
		own.remove(id);
	}

	public synchronized @Nullable Entity getEntity(int id) {
		Entity entity = own.get(id);
		if (entity != null) return entity;
		// Falls back to the server's entities; the game's client level holds only entities sent to
		// it.
		for (Entity e : server.getAllEntities()) if (e.getId() == id) return e;
		return null;
	}

	/** The client-only entities (stand-in helper). */
	public synchronized Iterable<Entity> ownEntities() {
		return java.util.List.copyOf(own.values());
	}
}
