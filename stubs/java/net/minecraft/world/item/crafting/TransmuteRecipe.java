// Stand-in for Minecraft's TransmuteRecipe: a crafting recipe that turns an input item into the result, keeping its
// data, with a material.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record TransmuteRecipe(Ingredient input, Ingredient material, ItemStackTemplate result) implements CraftingRecipe {
	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(List.of(input, material));
	}
}
