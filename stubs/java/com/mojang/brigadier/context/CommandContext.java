// Stand-in for Brigadier's CommandContext: the source and parsed arguments of one run.
package com.mojang.brigadier.context;

import java.util.Map;

public record CommandContext<S>(S getSource, Map<String, Object> arguments) {
	public <V> V getArgument(String name, Class<V> type) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "'");
		// A wrong type throws ClassCastException here; Brigadier's throws
		// IllegalArgumentException.
		return type.cast(value);
	}
}
