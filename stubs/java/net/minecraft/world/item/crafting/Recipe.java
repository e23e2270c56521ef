// Stand-in for Minecraft's Recipe: a way of making something, shown by its displays and placed from its
// ingredients. The type parameter stands for the recipe's input kind.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<T> {
	List<RecipeDisplay> display();

	PlacementInfo placementInfo();
}
