// Stand-in for Minecraft's ChunkGeneratorStructureState: the level seed and the placements of each structure,
// with the start chunks of ring placements.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jspecify.annotations.Nullable;

public class ChunkGeneratorStructureState {
	private final long seed;
	private final Map<Structure, List<StructurePlacement>> placements = new HashMap<>();
	private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> rings = new HashMap<>();

	public ChunkGeneratorStructureState(long seed) {
		this.seed = seed;
	}

	public long getLevelSeed() {
		return seed;
	}

	/** Places a structure (stand-in for the generator's structure sets). */
	public synchronized void place(Holder<Structure> structure, StructurePlacement placement) {
		placements.computeIfAbsent(structure.value(), s -> new ArrayList<>()).add(placement);
	}

	/** Sets the start chunks of a ring placement. */
	public synchronized void ring(ConcentricRingsStructurePlacement placement, List<ChunkPos> positions) {
		rings.put(placement, List.copyOf(positions));
	}

	public synchronized List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
		return List.copyOf(placements.getOrDefault(structure.value(), List.of()));
	}

	public synchronized @Nullable List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
		return rings.get(placement);
	}
}
