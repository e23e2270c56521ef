// Stand-in for Minecraft's EntityRenderState: what one entity is drawn from.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
	public EntityType<?> entityType;
	public final List<Object> shadowPieces = new ArrayList<>();
	public int outlineColor;
	public float boundingBoxWidth;
	public float boundingBoxHeight;
}
