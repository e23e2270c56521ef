// Stand-in for Minecraft's AbstractCookingRecipe: a recipe that cooks one input into the result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public abstract class AbstractCookingRecipe implements Recipe<Object> {
	private final Ingredient input;
	private final ItemStackTemplate result;

	protected AbstractCookingRecipe(Ingredient input, ItemStackTemplate result) {
		this.input = input;
		this.result = result;
	}

	public Ingredient input() {
		return input;
	}

	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(List.of(input));
	}
}
