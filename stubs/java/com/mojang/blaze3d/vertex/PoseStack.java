// Stand-in for Mojang's PoseStack: the model transform built up before drawing.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	/**
	 * One matrix with no pushPose or popPose, unlike Minecraft's stack.
	 */
	private final Matrix4f pose = new Matrix4f();

	public Matrix4f pose() {
		return pose;
	}

	public void rotate(Quaternionf rotation) {
		pose.rotate(rotation);
	}

	public void rotateDegrees(Axis axis, float degrees) {
		rotate(axis.rotationDegrees(degrees));
	}

	public void scale(float x, float y, float z) {
		pose.scale(x, y, z);
	}

	public void translate(float x, float y, float z) {
		pose.translate(x, y, z);
	}
}
