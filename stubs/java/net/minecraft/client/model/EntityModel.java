// Stand-in for Minecraft's EntityModel: a model posed from a render state; here one box the entity's size.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class EntityModel<S extends EntityRenderState> {
	private final ModelPart root = new ModelPart();

	public void setupAnim(S state) {
		root.width = state.boundingBoxWidth;
		root.height = state.boundingBoxHeight;
	}

	public ModelPart root() {
		return root;
	}
}
