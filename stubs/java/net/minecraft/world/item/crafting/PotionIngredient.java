// Stand-in for the brewing ingredient: items, optionally with the potions they must carry.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.alchemy.Potion;

public record PotionIngredient(Ingredient ingredient, Optional<Potions> potions) {
	public record Potions(Optional<HolderSet<Potion>> potions) {}
}
