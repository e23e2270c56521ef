// Stand-in for Minecraft's ModelPart: a model's box, width by height by width, standing on the origin.
package net.minecraft.client.model.geom;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

public class ModelPart {
	public float width = 1, height = 1;

	/** Reports the box's corners as placed by the pose. */
	public void getExtentsForGui(PoseStack pose, Consumer<Vector3f> out) {
		for (int i = 0; i < 8; i++) {
			Vector3f corner = new Vector3f((i & 1) == 0 ? -width / 2 : width / 2, (i & 2) == 0 ? 0 : height,
					(i & 4) == 0 ? -width / 2 : width / 2);
			out.accept(pose.pose().transformPosition(corner));
		}
	}
}
