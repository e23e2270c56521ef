// Stand-in for Minecraft's ChatFormatting: text colours and styles.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public enum ChatFormatting {
	GOLD(0xFFAA00), GRAY(0xAAAAAA), ITALIC(null);

	private final @Nullable Integer color;

	ChatFormatting(@Nullable Integer color) {
		this.color = color;
	}

	public @Nullable Integer getColor() {
		return color;
	}
}
