// Stand-in for Minecraft's InteractionResult: what a use or attack came to; PASS lets the game go on.
package net.minecraft.world;

public enum InteractionResult {
	FAIL, PASS
}
