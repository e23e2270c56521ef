// Stand-in for Minecraft's LootParams: the parameters of one loot roll, checked against the table's set.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

public record LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
	public static class Builder {
		private final ServerLevel level;
		private final Map<ContextKey<?>, Object> params = new HashMap<>();
		private float luck;

		public Builder(ServerLevel level) {
			this.level = level;
		}

		public <T> Builder withParameter(ContextKey<T> key, T value) {
			params.put(key, value);
			return this;
		}

		public Builder withLuck(float luck) {
			this.luck = luck;
			return this;
		}

		public LootParams create(ContextKeySet set) {
			for (ContextKey<?> key : params.keySet())
				if (!set.allowed().contains(key)) throw new IllegalArgumentException("Parameter not allowed: " + key.name());
			for (ContextKey<?> key : set.required())
				if (!params.containsKey(key)) throw new IllegalArgumentException("Missing parameter: " + key.name());
			return new LootParams(level, Map.copyOf(params), luck);
		}
	}
}
