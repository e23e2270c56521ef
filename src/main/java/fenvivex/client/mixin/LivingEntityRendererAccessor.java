/*
 * Exposes LivingEntityRenderer's scale method so other code can apply a renderer's entity scaling
 * to a pose stack.
 */
package fenvivex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    @Invoker("scale")
    void bingo$scale(LivingEntityRenderState state, PoseStack poseStack);
}
