// Stand-in for Minecraft's RandomSpreadStructurePlacement: the world is cut into square regions of `spacing` chunks
// and each region holds one start, at a chunk picked from the level seed, the region and the salt, at least
// `separation` chunks from the region's far edges.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
	private final int spacing;
	private final int separation;
	private final int salt;

	public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
		this.spacing = spacing;
		this.separation = separation;
		this.salt = salt;
	}

	public int spacing() {
		return spacing;
	}

	public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
		// Mixes the seed unlike Minecraft, so starts differ from the real game's.
		Random random = new Random(seed ^ (regionX * 341873128712L + regionZ * 132897987541L + salt));
		int range = Math.max(1, spacing - separation);
		return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
	}

	@Override
	public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
		ChunkPos start = getPotentialStructureChunk(state.getLevelSeed(), Math.floorDiv(chunkX, spacing),
				Math.floorDiv(chunkZ, spacing));
		return start.x() == chunkX && start.z() == chunkZ;
	}
}
