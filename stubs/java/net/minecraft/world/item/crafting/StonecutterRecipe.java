// Stand-in for Minecraft's StonecutterRecipe: cutting one input into the result at a stonecutter.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record StonecutterRecipe(Ingredient input, ItemStackTemplate result) implements Recipe<Object> {
	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(List.of(input));
	}
}
