// Stand-in for Minecraft's ChunkPos: the position of a 16x16 column of blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
	public static ChunkPos containing(BlockPos pos) {
		return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
	}

	public long pack() {
		// x goes in the high 32 bits and z in the low, the reverse of the game's packing.
		return ((long) x << 32) | (z & 0xFFFFFFFFL);
	}

	public int getMinBlockX() {
		return x << 4;
	}

	public int getMinBlockZ() {
		return z << 4;
	}

	public int getMiddleBlockX() {
		return (x << 4) + 8;
	}

	public int getMiddleBlockZ() {
		return (z << 4) + 8;
	}
}
