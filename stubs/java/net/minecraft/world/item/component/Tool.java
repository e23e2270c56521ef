// Stand-in for Minecraft's Tool component: the blocks a tool mines fast, and gets drops from.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Block> blocks, float speed) {
	public float getMiningSpeed(BlockState state) {
		return blocks.contains(state.getBlock()) ? speed : 1.0f;
	}

	public boolean isCorrectForDrops(BlockState state) {
		// Every listed block counts as correct for drops; the game's tool takes that from each
		// rule.
		return blocks.contains(state.getBlock());
	}
}
