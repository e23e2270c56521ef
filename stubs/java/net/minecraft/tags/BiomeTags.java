// Stand-in for Minecraft's BiomeTags: the biome tags the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
	public static final TagKey<Biome> IS_NETHER = create("is_nether");
	public static final TagKey<Biome> IS_END = create("is_end");

	private BiomeTags() {}

	private static TagKey<Biome> create(String path) {
		return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
	}
}
