// Stand-in for Minecraft's ServerChunkCache: a server level's chunks. The loaded ones are those within the server's
// view distance of a player in the level; others are made when asked for (the generator adds no terrain). It holds
// the level's generator and structure placement.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
	private final ServerLevel level;
	private final ChunkGenerator generator;
	private final ChunkGeneratorStructureState generatorState;

	public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
		this.level = level;
		this.generator = generator;
		this.generatorState = new ChunkGeneratorStructureState(seed);
	}

	public ChunkGenerator getGenerator() {
		return generator;
	}

	public ChunkGeneratorStructureState getGeneratorState() {
		return generatorState;
	}

	/**
	 * Makes a new LevelChunk on each call; the game returns the one loaded chunk.
	 */
	public @Nullable LevelChunk getChunkNow(int x, int z) {
		int view = level.getServer().getPlayerList().getViewDistance();
		for (Entity entity : level.getAllEntities()) {
			if (!(entity instanceof ServerPlayer)) continue;
			ChunkPos at = ChunkPos.containing(entity.blockPosition());
			if (Math.abs(at.x() - x) <= view && Math.abs(at.z() - z) <= view) return new LevelChunk(level, new ChunkPos(x, z));
		}
		return null;
	}

	public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
		ChunkAccess chunk = create ? new LevelChunk(level, new ChunkPos(x, z)) : getChunkNow(x, z);
		return CompletableFuture.completedFuture(new ChunkResult<>(chunk));
	}
}
