// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe whose ingredients go anywhere in the grid.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record ShapelessRecipe(List<Ingredient> ingredients, ItemStackTemplate result) implements CraftingRecipe {
	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(ingredients);
	}
}
