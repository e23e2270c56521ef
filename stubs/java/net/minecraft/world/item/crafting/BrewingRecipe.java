// Stand-in for a brewing stand recipe: an input potion and a reagent brewed into the output.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record BrewingRecipe(PotionIngredient input, PotionIngredient reagent, ItemStack output)
		implements Recipe<Object> {
	public PotionIngredient getInput() {
		return input;
	}

	public PotionIngredient getReagent() {
		return reagent;
	}

	public ItemStack getOutput() {
		return output;
	}

	@Override
	public List<RecipeDisplay> display() {
		return RecipeDisplay.of(new ItemStackTemplate(output.getItem(), output.getCount()));
	}

	@Override
	public PlacementInfo placementInfo() {
		return PlacementInfo.create(List.of(input.ingredient(), reagent.ingredient()));
	}
}
