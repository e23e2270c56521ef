// Stand-in for Minecraft's WeightedList: weighted values in order.
package net.minecraft.util.random;

import java.util.List;

public final class WeightedList<T> {
	private final List<Weighted<T>> items;

	private WeightedList(List<Weighted<T>> items) {
		this.items = List.copyOf(items);
	}

	@SafeVarargs
	public static <T> WeightedList<T> of(Weighted<T>... items) {
		return new WeightedList<>(List.of(items));
	}

	public List<Weighted<T>> unwrap() {
		return items;
	}
}
