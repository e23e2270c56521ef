// Stand-in for Minecraft's StructurePlacement: where in the world a set of structures may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
	/** The block a locate search reports for a structure starting in this chunk. */
	public BlockPos getLocatePos(ChunkPos chunk) {
		return new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
	}

	public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
