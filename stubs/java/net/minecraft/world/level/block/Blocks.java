// Stand-in for Minecraft's Blocks: the block constants the code names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Looks blocks up in the registry; Minecraft's Blocks registers each one itself.
 */
public final class Blocks {
	public static final Block AIR = get("air");
	public static final Block WATER = get("water");
	public static final Block LAVA = get("lava");
	public static final Block NETHER_PORTAL = get("nether_portal");
	public static final Block CRAFTING_TABLE = get("crafting_table");
	public static final Block FURNACE = get("furnace");
	public static final Block BREWING_STAND = get("brewing_stand");
	public static final Block STONECUTTER = get("stonecutter");
	public static final Block SMITHING_TABLE = get("smithing_table");
	public static final Block GLASS = get("glass");

	private Blocks() {}

	private static Block get(String path) {
		return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
	}
}
