// Stand-in for Minecraft's RecipeManager: the server's recipes, which start empty.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class RecipeManager {
	private final List<RecipeHolder<?>> recipes = new ArrayList<>();

	public synchronized Collection<RecipeHolder<?>> getRecipes() {
		return List.copyOf(recipes);
	}

	/** Adds a recipe (stand-in for the game's recipe data). */
	public synchronized <T extends Recipe<?>> RecipeHolder<T> add(Identifier id, T recipe) {
		RecipeHolder<T> holder = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe);
		recipes.add(holder);
		return holder;
	}
}
