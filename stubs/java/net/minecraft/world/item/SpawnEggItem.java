// Stand-in for Minecraft's SpawnEggItem: the egg item of one entity type, "<entity>_spawn_egg".
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
	private final EntityType<?> type;

	public SpawnEggItem(EntityType<?> type) {
		this.type = type;
	}

	public static Optional<Holder<Item>> byId(EntityType<?> type) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
		if (id == null) return Optional.empty();
		return BuiltInRegistries.ITEM.get(id.withPath(id.getPath() + "_spawn_egg"))
				.filter(h -> h.value() instanceof SpawnEggItem egg && egg.type == type)
				.map(h -> h);
	}
}
