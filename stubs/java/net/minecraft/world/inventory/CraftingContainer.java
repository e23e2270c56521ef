// Stand-in for Minecraft's CraftingContainer: the stacks laid in a crafting grid.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class CraftingContainer {
	private final List<ItemStack> items;

	public CraftingContainer(int width, int height) {
		items = new ArrayList<>(Collections.nCopies(width * height, ItemStack.EMPTY));
	}

	public List<ItemStack> getItems() {
		return items;
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}
}
