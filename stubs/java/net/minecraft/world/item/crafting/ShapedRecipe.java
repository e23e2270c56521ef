// Stand-in for Minecraft's ShapedRecipe: a crafting recipe laid out in a width x height pattern.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record ShapedRecipe(int width, int height, List<Ingredient> ingredients, ItemStackTemplate result)
		implements CraftingRecipe {
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(ingredients);
	}
}
