// Stand-in for Minecraft's StructureSpawnOverride: the mobs a structure spawns in one category.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.biome.MobSpawnSettings;

public record StructureSpawnOverride(WeightedList<MobSpawnSettings.SpawnerData> spawns) {}
