// Stand-in for Minecraft's Items: the item constants the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
	public static final Item AIR = get("air");
	public static final Item STONE = get("stone");
	public static final Item EGG = get("egg");
	public static final Item POTION = get("potion");

	private Items() {}

	private static Item get(String path) {
		return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
	}
}
