// Stand-in for Minecraft's Biome: a biome, with the mobs that spawn in it kept as one of its environment attributes.
package net.minecraft.world.level.biome;

import java.util.Map;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;

public class Biome {
	private final EnvironmentAttributeMap attributes;

	public Biome() {
		this(MobSpawnSettings.EMPTY);
	}

	public Biome(MobSpawnSettings spawns) {
		attributes = new EnvironmentAttributeMap(Map.of(EnvironmentAttributes.NATURAL_MOB_SPAWNS, spawns));
	}

	public EnvironmentAttributeMap getAttributes() {
		return attributes;
	}
}
