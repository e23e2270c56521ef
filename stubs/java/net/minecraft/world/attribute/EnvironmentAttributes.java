// Stand-in for Minecraft's EnvironmentAttributes: the attributes the mod reads.
package net.minecraft.world.attribute;

import net.minecraft.world.level.biome.MobSpawnSettings;

public final class EnvironmentAttributes {
	public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>("natural_mob_spawns");

	private EnvironmentAttributes() {}
}
