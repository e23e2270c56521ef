// Stand-in for Minecraft's EntityRenderDispatcher: the renderer for each entity; living ones get a model, and
// creepers a state that knows whether they are charged.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;

public class EntityRenderDispatcher {
	/**
	 * A new renderer on every call; the game's dispatcher reuses one per entity type.
	 */
	public EntityRenderer<?, ?> getRenderer(Entity entity) {
		if (entity instanceof Creeper) return new LivingEntityRenderer<Creeper, CreeperRenderState, EntityModel<CreeperRenderState>>(
				CreeperRenderState::new, new EntityModel<>()) {
			@Override
			public CreeperRenderState createRenderState(Creeper creeper, float partialTick) {
				CreeperRenderState state = super.createRenderState(creeper, partialTick);
				state.isPowered = creeper.isPowered();
				return state;
			}
		};
		if (entity instanceof LivingEntity) return new LivingEntityRenderer<LivingEntity, LivingEntityRenderState,
				EntityModel<LivingEntityRenderState>>(LivingEntityRenderState::new, new EntityModel<>());
		return new EntityRenderer<>(EntityRenderState::new);
	}
}
