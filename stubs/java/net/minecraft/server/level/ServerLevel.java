// Stand-in for Minecraft's ServerLevel: a level of the server; each tick its entities tick and the dead mobs go.
package net.minecraft.server.level;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource;

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
		chunkSource = new ServerChunkCache(this, new ChunkGenerator(new BiomeSource(
				server.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.withDefaultNamespace("plains")).orElseThrow())), 0L);
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	/** The nearest column, ring by ring of horizontalStep blocks out to radius, whose generated biome is wanted. */
	public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(
			Predicate<Holder<Biome>> wanted, BlockPos from, int radius, int horizontalStep, int verticalStep) {
		BiomeSource source = chunkSource.getGenerator().getBiomeSource();
		if (source.possibleBiomes().stream().noneMatch(wanted)) return null;
		// verticalStep is ignored: only from's height is searched, while the game also steps up
		// and down.
		for (int ring = 0; ring * horizontalStep <= radius; ring++) {
			for (int i = -ring; i <= ring; i++) {
				for (int[] d : new int[][] { { i, -ring }, { i, ring }, { -ring, i }, { ring, i } }) {
					int x = from.getX() + d[0] * horizontalStep, z = from.getZ() + d[1] * horizontalStep;
					Holder<Biome> biome = source.getNoiseBiome(x >> 2, from.getY() >> 2, z >> 2);
					if (wanted.test(biome)) return Pair.of(new BlockPos(x, from.getY(), z), biome);
				}
			}
		}
		return null;
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	/** The generator's biome there (plains where its biome placement sets none). */
	@Override
	public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
		return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ);
	}

	public void tick() {
		for (Entity entity : getAllEntities()) {
			entity.tick();
			if (!entity.isAlive() && !(entity instanceof Player)) removeEntity(entity);
		}
	}
}
