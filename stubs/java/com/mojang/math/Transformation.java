// Stand-in for Mojang's Transformation: translation, left rotation, scale and right rotation of a display;
// a null part is the identity.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
	public Transformation(@Nullable Vector3f translation, @Nullable Quaternionf leftRotation, @Nullable Vector3f scale,
			@Nullable Quaternionf rightRotation) {
		this.translation = translation != null ? translation : new Vector3f();
		this.leftRotation = leftRotation != null ? leftRotation : new Quaternionf();
		this.scale = scale != null ? scale : new Vector3f(1, 1, 1);
		this.rightRotation = rightRotation != null ? rightRotation : new Quaternionf();
	}
}
