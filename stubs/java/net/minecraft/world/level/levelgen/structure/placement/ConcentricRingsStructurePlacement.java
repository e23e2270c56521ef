// Stand-in for Minecraft's ConcentricRingsStructurePlacement: starts at a fixed list of chunks, which the
// generator's structure state works out and holds.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
	@Override
	public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
		var positions = state.getRingPositionsFor(this);
		return positions != null && positions.stream().anyMatch(p -> p.x() == chunkX && p.z() == chunkZ);
	}
}
