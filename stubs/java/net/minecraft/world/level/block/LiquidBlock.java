// Stand-in for Minecraft's LiquidBlock: water or lava; its default state is a source, and nothing collides with it.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
	public LiquidBlock() {
		noCollision();
	}
}
