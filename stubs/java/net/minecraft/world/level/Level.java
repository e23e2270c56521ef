// Stand-in for Minecraft's Level: one dimension of a world, holding block states by position (air where none is
// set), biomes by 4x4x4 cell, and its entities. ServerLevel is the server's; the client's level is a subclass too.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class Level {
	public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
	public static final ResourceKey<Level> NETHER = dimension("the_nether");
	public static final ResourceKey<Level> END = dimension("the_end");

	private final ResourceKey<Level> dimension;
	private final boolean clientSide;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private final DamageSources damageSources = new DamageSources();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	private long dayTime;
	private boolean thundering;

	protected Level(ResourceKey<Level> dimension, boolean clientSide) {
		this.dimension = dimension;
		this.clientSide = clientSide;
	}

	private static ResourceKey<Level> dimension(String path) {
		return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	public @Nullable MinecraftServer getServer() {
		return null;
	}

	public DamageSources damageSources() {
		return damageSources;
	}

	public RegistryAccess registryAccess() {
		// This goes through the server, so a level without one throws NullPointerException here;
		// the game's level holds its own registries.
		return getServer().registryAccess();
	}

	/** The blocks set in one chunk column (stand-in for the chunk's storage). */
	public synchronized Map<BlockPos, BlockState> blocksIn(ChunkPos chunk) {
		Map<BlockPos, BlockState> in = new HashMap<>();
		blocks.forEach((pos, state) -> {
			if (pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()) in.put(pos, state);
		});
		return in;
	}

	public synchronized void setBlockEntity(BlockEntity entity) {
		blockEntities.put(entity.getBlockPos(), entity);
	}

	public synchronized net.minecraft.world.level.block.entity.@Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public void setDayTime(long time) {
		dayTime = time;
	}

	public boolean isDarkOutside() {
		// Only the time of day counts here (ticks 13000 to 22999 of each 24000); the game goes by
		// how dark the sky is, which rain and thunder also change.
		long time = Math.floorMod(dayTime, 24000L);
		return time >= 13000 && time < 23000;
	}

	public void setThundering(boolean thundering) {
		this.thundering = thundering;
	}

	public boolean isThundering() {
		return thundering;
	}

	public synchronized BlockState getBlockState(BlockPos pos) {
		BlockState state = blocks.get(pos);
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	public synchronized boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		// Always true, with no neighbour updates; the game's call gives false when the state
		// doesn't change.
		if (state.getBlock() == Blocks.AIR) blocks.remove(pos);
		else blocks.put(pos, state);
		return true;
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
	}

	/** The biome of a 4x4x4 cell, by quart coordinates: the one set there, else the generated one. */
	public synchronized Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		Holder<Biome> biome = biomes.get(new BlockPos(quartX, quartY, quartZ));
		return biome != null ? biome : getUncachedNoiseBiome(quartX, quartY, quartZ);
	}

	/** The biome the world's generator puts in a cell. */
	public abstract Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

	/** Sets the biome of the cell holding a position (stand-in for the biomes stored in the world's chunks). */
	public synchronized void setBiome(BlockPos pos, Holder<Biome> biome) {
		biomes.put(new BlockPos(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), biome);
	}

	public synchronized boolean addFreshEntity(Entity entity) {
		return !entities.contains(entity) && entities.add(entity);
	}

	/** Takes an entity out of the level (stand-in for the game's entity removal). */
	public synchronized void removeEntity(Entity entity) {
		entities.remove(entity);
	}

	public synchronized Iterable<Entity> getAllEntities() {
		return List.copyOf(entities);
	}
}
