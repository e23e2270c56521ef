// Stand-in for Minecraft's RegistryAccess: a server's registries by key. The built-in ones are shared; the others
// (biomes, structures, trades, ...) belong to this server and start empty, but for those whose entries stand for
// the game's content (biomes, enchantments, professions), made on first lookup.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;

public class RegistryAccess {
	private static final Map<ResourceKey<?>, Function<Identifier, ?>> CONTENT = Map.of(
			Registries.BIOME, id -> new Biome(),
			Registries.ENCHANTMENT, id -> new Enchantment(),
			Registries.VILLAGER_PROFESSION, id -> VillagerProfession.jobless());
	private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

	public RegistryAccess() {
		for (Registry<?> registry : new Registry<?>[] { BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK,
				BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.POTION, BuiltInRegistries.MOB_EFFECT })
			registries.put(registry.key(), registry);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		// Never throws: an unknown key gets a new registry, where the game's lookup throws.
		return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry((ResourceKey) k, CONTENT.get(k)));
	}
}
