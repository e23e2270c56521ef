// Stand-in for Minecraft's Potions: the potion constants the mod names.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
	public static final Holder<Potion> WATER = BuiltInRegistries.POTION.get(Identifier.withDefaultNamespace("water")).orElseThrow();

	private Potions() {}
}
