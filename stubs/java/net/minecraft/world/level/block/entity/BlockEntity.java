// Stand-in for Minecraft's BlockEntity: the extra data a placed block keeps (containers and such).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
	private final BlockPos pos;

	/**
	 * A block entity made this way reports BlockPos.ZERO; Minecraft's is always given its
	 * position.
	 */
	public BlockEntity() {
		this(BlockPos.ZERO);
	}

	public BlockEntity(BlockPos pos) {
		this.pos = pos;
	}

	public BlockPos getBlockPos() {
		return pos;
	}
}
