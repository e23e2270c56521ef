// Stand-in for Minecraft's PlacementInfo: the ingredients a recipe is placed from, or none for recipes that can't
// be placed in a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients, boolean isImpossibleToPlace) {
	public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

	public static PlacementInfo create(List<Ingredient> ingredients) {
		return new PlacementInfo(List.copyOf(ingredients), false);
	}
}
