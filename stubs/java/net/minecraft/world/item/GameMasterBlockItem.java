// Stand-in for Minecraft's GameMasterBlockItem: the item of a command block or the like, placed only by a player
// who may use game-master blocks.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class GameMasterBlockItem extends Item {
	private final Block block;

	public GameMasterBlockItem(Block block) {
		this.block = block;
	}

	protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
		Player player = context.getPlayer();
		return player != null && player.canUseGameMasterBlocks() ? block.defaultBlockState() : null;
	}
}
