// Stand-in for Minecraft's Structure: a structure, the biomes it generates in and the mobs it spawns instead of
// the biome's.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;

public class Structure {
	private final HolderSet<Biome> biomes;
	private final Map<MobCategory, StructureSpawnOverride> spawnOverrides;

	public Structure(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides) {
		this.biomes = biomes;
		this.spawnOverrides = spawnOverrides;
	}

	public HolderSet<Biome> biomes() {
		return biomes;
	}

	public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
		return spawnOverrides;
	}
}
