// Stand-in for Minecraft's EntityRenderer: makes an entity's render state.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	private final Supplier<S> states;

	public EntityRenderer(Supplier<S> states) {
		this.states = states;
	}

	public S createRenderState(T entity, float partialTick) {
		S state = states.get();
		AABB box = entity.getBoundingBox();
		state.entityType = entity.getType();
		state.boundingBoxWidth = (float) (box.maxX - box.minX);
		state.boundingBoxHeight = (float) (box.maxY - box.minY);
		return state;
	}
}
