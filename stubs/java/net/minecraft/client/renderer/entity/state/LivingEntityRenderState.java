// Stand-in for Minecraft's LivingEntityRenderState: a living entity's body and head turn and its scale.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
	public float bodyRot;
	public float yRot;
	public float xRot;
	public float scale = 1.0f;
}
