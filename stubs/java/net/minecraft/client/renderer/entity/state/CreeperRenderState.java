// Stand-in for Minecraft's CreeperRenderState: whether the creeper is charged.
package net.minecraft.client.renderer.entity.state;

public class CreeperRenderState extends LivingEntityRenderState {
	public boolean isPowered;
}
