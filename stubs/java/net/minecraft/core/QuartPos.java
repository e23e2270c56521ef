// Stand-in for Minecraft's QuartPos: the 4-block cells biomes are stored in.
package net.minecraft.core;

public final class QuartPos {
	private QuartPos() {}

	public static int fromBlock(int block) {
		return block >> 2;
	}
}
