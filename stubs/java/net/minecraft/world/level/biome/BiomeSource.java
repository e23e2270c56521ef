// Stand-in for Minecraft's BiomeSource: the generator's biome placement, one biome per 4x4 column (by quart
// coordinates) over a default biome.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class BiomeSource {
	private final Holder<Biome> fallback;
	private final Map<Long, Holder<Biome>> placed = new HashMap<>();

	public BiomeSource(Holder<Biome> fallback) {
		this.fallback = fallback;
	}

	/** Places a biome over a rectangle of quart columns (stand-in for the generator's data). */
	public synchronized void place(Holder<Biome> biome, int fromQuartX, int fromQuartZ, int toQuartX, int toQuartZ) {
		for (int x = fromQuartX; x <= toQuartX; x++)
			for (int z = fromQuartZ; z <= toQuartZ; z++) placed.put(column(x, z), biome);
	}

	public synchronized Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		// quartY is ignored, so a column has one biome at every height, unlike the game's
		// generators.
		return placed.getOrDefault(column(quartX, quartZ), fallback);
	}

	public synchronized Set<Holder<Biome>> possibleBiomes() {
		Set<Holder<Biome>> all = new LinkedHashSet<>();
		all.add(fallback);
		all.addAll(placed.values());
		return all;
	}

	private static long column(int x, int z) {
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}
}
