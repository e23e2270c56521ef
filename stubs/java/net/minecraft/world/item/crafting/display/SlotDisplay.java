// Stand-in for Minecraft's SlotDisplay: what a recipe slot shows.
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

public interface SlotDisplay {
	record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {}

	record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {}
}
