// Stand-in for Minecraft's MobSpawnSettings: the weighted mobs a biome spawns, per category.
package net.minecraft.world.level.biome;

import java.util.Map;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public record MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
	public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

	public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
		return spawners.getOrDefault(category, WeightedList.of());
	}

	public record SpawnerData(EntityType<?> type) {}
}
