// Stand-in for Minecraft's RecipeManager: the server's recipes, which start as the data packs' recipes (none
// unless the launcher gives some).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class RecipeManager {
	/** The data packs' recipes, which each new server's recipe manager starts with (stand-in helper). */
	public static final Map<Identifier, Recipe<?>> DATA_PACKS = new LinkedHashMap<>();
	private final List<RecipeHolder<?>> recipes = new ArrayList<>();

	public RecipeManager() {
		DATA_PACKS.forEach(this::add);
	}

	public synchronized Collection<RecipeHolder<?>> getRecipes() {
		return List.copyOf(recipes);
	}

	/** Adds a recipe (stand-in for the game's recipe data). */
	public synchronized <T extends Recipe<?>> RecipeHolder<T> add(Identifier id, T recipe) {
		RecipeHolder<T> holder = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe);
		// A repeated id adds a second holder here, while the game keeps one recipe per id.
		recipes.add(holder);
		return holder;
	}
}
