// Stand-in for Minecraft's SmithingTransformRecipe: a template, a base and an addition turned into the result at a
// smithing table.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record SmithingTransformRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStackTemplate result)
		implements Recipe<Object> {
	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(result);
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(List.of(template, base, addition));
	}
}
