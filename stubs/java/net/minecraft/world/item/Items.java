// Stand-in for Minecraft's Items: the item constants the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
	public static final Item AIR = get("air");
	public static final Item STONE = get("stone");
	public static final Item EGG = get("egg");
	public static final Item POTION = get("potion");
	public static final Item ARROW = get("arrow");
	public static final Item BLAST_FURNACE = get("blast_furnace");
	public static final Item BLAZE_POWDER = get("blaze_powder");
	public static final Item BOW = get("bow");
	public static final Item BREWING_STAND = get("brewing_stand");
	public static final Item BRUSH = get("brush");
	public static final Item BUCKET = get("bucket");
	public static final Item CARVED_PUMPKIN = get("carved_pumpkin");
	public static final Item CHARCOAL = get("charcoal");
	public static final Item COAL = get("coal");
	public static final Item COPPER_PICKAXE = get("copper_pickaxe");
	public static final Item CRAFTING_TABLE = get("crafting_table");
	public static final Item DIAMOND_PICKAXE = get("diamond_pickaxe");
	public static final Item EMERALD = get("emerald");
	public static final Item ENDER_EYE = get("ender_eye");
	public static final Item FIRE_CHARGE = get("fire_charge");
	public static final Item FISHING_ROD = get("fishing_rod");
	public static final Item FLINT_AND_STEEL = get("flint_and_steel");
	public static final Item FURNACE = get("furnace");
	public static final Item GLASS_BOTTLE = get("glass_bottle");
	public static final Item GOLDEN_PICKAXE = get("golden_pickaxe");
	public static final Item GOLDEN_BOOTS = get("golden_boots");
	public static final Item GOLDEN_CHESTPLATE = get("golden_chestplate");
	public static final Item GOLDEN_HELMET = get("golden_helmet");
	public static final Item GOLDEN_LEGGINGS = get("golden_leggings");
	public static final Item GOLD_INGOT = get("gold_ingot");
	public static final Item IRON_BLOCK = get("iron_block");
	public static final Item IRON_PICKAXE = get("iron_pickaxe");
	public static final Item LINGERING_POTION = get("lingering_potion");
	public static final Item NETHERITE_AXE = get("netherite_axe");
	public static final Item NETHERITE_HOE = get("netherite_hoe");
	public static final Item NETHERITE_PICKAXE = get("netherite_pickaxe");
	public static final Item NETHERITE_SHOVEL = get("netherite_shovel");
	public static final Item NETHERITE_SWORD = get("netherite_sword");
	public static final Item OBSIDIAN = get("obsidian");
	public static final Item SHEARS = get("shears");
	public static final Item SHIELD = get("shield");
	public static final Item SMITHING_TABLE = get("smithing_table");
	public static final Item SMOKER = get("smoker");
	public static final Item SNOW_BLOCK = get("snow_block");
	public static final Item SOUL_SAND = get("soul_sand");
	public static final Item SPLASH_POTION = get("splash_potion");
	public static final Item STONECUTTER = get("stonecutter");
	public static final Item STONE_PICKAXE = get("stone_pickaxe");
	public static final Item SUSPICIOUS_STEW = get("suspicious_stew");
	public static final Item TIPPED_ARROW = get("tipped_arrow");
	public static final Item WATER_BUCKET = get("water_bucket");
	public static final Item WITHER_SKELETON_SKULL = get("wither_skeleton_skull");
	public static final Item WOODEN_PICKAXE = get("wooden_pickaxe");

	private Items() {}

	private static Item get(String path) {
		return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
	}
}
