// Stand-in for Minecraft's BlockPlaceContext: a player placing a block item in a level.
package net.minecraft.world.item.context;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class BlockPlaceContext {
	private final Level level;
	private final @Nullable Player player;

	public BlockPlaceContext(Level level, @Nullable Player player) {
		this.level = level;
		this.player = player;
	}

	public Level getLevel() {
		return level;
	}

	public @Nullable Player getPlayer() {
		return player;
	}
}
