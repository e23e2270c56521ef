// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one section (air where none is set).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	private int nonAir;

	public boolean hasOnlyAir() {
		return nonAir == 0;
	}

	public BlockState getBlockState(int x, int y, int z) {
		BlockState state = states[(y << 8) | (z << 4) | x];
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	public void setBlockState(int x, int y, int z, BlockState state) {
		int i = (y << 8) | (z << 4) | x;
		if (states[i] != null && !states[i].isAir()) nonAir--;
		states[i] = state;
		if (!state.isAir()) nonAir++;
	}
}
