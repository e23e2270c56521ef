// Stand-in for Minecraft's ItemStackTemplate: an item, a count and components, from which stacks are made.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;

import org.jspecify.annotations.Nullable;

public record ItemStackTemplate(Holder<Item> item, int count, Map<DataComponentType<?>, Object> components) {
	public ItemStackTemplate(Item item) {
		this(item, 1);
	}

	public ItemStackTemplate(Item item, int count) {
		this(item.builtInRegistryHolder(), count, Map.of());
	}

	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(DataComponentType<T> type) {
		return components.containsKey(type) ? (T) components.get(type) : item.value().components().get(type);
	}
}
