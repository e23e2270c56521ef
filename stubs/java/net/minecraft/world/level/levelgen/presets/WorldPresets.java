// Stand-in for Minecraft's WorldPresets: the normal world's dimensions.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
	private WorldPresets() {}

	/**
	 * Ignores the registries, from which Minecraft's reads the preset.
	 */
	public static WorldDimensions createNormalWorldDimensions(RegistryAccess registries) {
		return new WorldDimensions(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
	}
}
