// Stand-in for Minecraft's LivingEntityRenderer: a living entity's renderer with its model. It implements the
// mod's accessor, as the woven class does.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import fenvivex.client.mixin.LivingEntityRendererAccessor;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<S>>
		extends EntityRenderer<T, S> implements LivingEntityRendererAccessor {
	private final M model;

	public LivingEntityRenderer(Supplier<S> states, M model) {
		super(states);
		this.model = model;
	}

	public M getModel() {
		return model;
	}

	/** The entity's own size on top of its state's scale; none here. */
	protected void scale(S state, PoseStack pose) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bingo$scale(LivingEntityRenderState state, PoseStack pose) {
		scale((S) state, pose);
	}
}
