// Stand-in for Minecraft's DataComponentMap: an item's default components.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class DataComponentMap {
	private final Map<DataComponentType<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public synchronized <T> @Nullable T get(DataComponentType<T> type) {
		return (T) values.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return get(type) != null;
	}

	/** Sets a default component (stand-in for the game's item data). */
	public synchronized <T> void set(DataComponentType<T> type, T value) {
		values.put(type, value);
	}
}
