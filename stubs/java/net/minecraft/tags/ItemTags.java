// Stand-in for Minecraft's ItemTags: the item tags the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
	public static final TagKey<Item> SWORDS = create("swords");
	public static final TagKey<Item> PLANKS = create("planks");
	public static final TagKey<Item> LOGS_THAT_BURN = create("logs_that_burn");

	private ItemTags() {}

	private static TagKey<Item> create(String path) {
		return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
	}
}
