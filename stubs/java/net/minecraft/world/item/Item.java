// Stand-in for Minecraft's Item: one kind of item, named by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
	private final DataComponentMap components = new DataComponentMap();

	public DataComponentMap components() {
		return components;
	}

	public int getDefaultMaxStackSize() {
		// Only tools stack to 1 here; the game reads the max stack size component.
		return components.has(DataComponents.TOOL) ? 1 : 64;
	}

	@Override
	public Item asItem() {
		return this;
	}

	public Holder.Reference<Item> builtInRegistryHolder() {
		return BuiltInRegistries.ITEM.reference(this);
	}

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return "item." + id.getNamespace() + "." + id.getPath();
	}

	@Override
	public String toString() {
		return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
	}
}
