// Stand-in for Minecraft's RecipeDisplay: how a recipe is shown; here its result slot.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;

public record RecipeDisplay(SlotDisplay result) {
	public static List<RecipeDisplay> of(ItemStackTemplate result) {
		return List.of(new RecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result)));
	}
}
