// Stand-in for Minecraft's Ingredient: the items any one of which fills a recipe slot.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public record Ingredient(List<Holder<Item>> values) {
	public static Ingredient of(ItemLike... items) {
		return new Ingredient(Arrays.stream(items).map(i -> (Holder<Item>) i.asItem().builtInRegistryHolder()).toList());
	}

	public Stream<Holder<Item>> items() {
		return values.stream();
	}
}
