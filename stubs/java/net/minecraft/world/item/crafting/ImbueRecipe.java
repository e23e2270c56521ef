// Stand-in for Minecraft's ImbueRecipe: the special crafting recipe that dips arrows in a lingering potion; its
// result depends on the potion, so it shows none and can't be placed.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record ImbueRecipe() implements CraftingRecipe {
	@Override
	public List<RecipeDisplay> display() {
		return List.of();
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.NOT_PLACEABLE;
	}
}
