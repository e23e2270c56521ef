// Stand-in for Minecraft's Direction: a face of a block (the one a player hits from above).
package net.minecraft.core;

public enum Direction {
	UP
}
