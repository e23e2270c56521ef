// Stand-in for Minecraft's ChunkResult: a chunk, or none when it couldn't be had.
package net.minecraft.server.level;

import org.jspecify.annotations.Nullable;

public record ChunkResult<T>(@Nullable T value) {
	public boolean isSuccess() {
		return value != null;
	}

	public @Nullable T orElse(@Nullable T other) {
		return value != null ? value : other;
	}
}
