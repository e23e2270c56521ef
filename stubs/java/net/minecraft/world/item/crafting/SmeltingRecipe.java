// Stand-in for Minecraft's SmeltingRecipe: cooking in a furnace.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class SmeltingRecipe extends AbstractCookingRecipe {
	public SmeltingRecipe(Ingredient input, ItemStackTemplate result) {
		super(input, result);
	}
}
