// Stand-in for Minecraft's environment attribute map: the values one biome sets.
package net.minecraft.world.attribute;

import java.util.Map;

public record EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Object> values) {
	/** The biome's value of the attribute, or the given one when the biome sets none. */
	@SuppressWarnings("unchecked")
	public <T> T applyModifier(EnvironmentAttribute<T> attribute, T base) {
		return (T) values.getOrDefault(attribute, base);
	}
}
