// Stand-in for Minecraft's DamageSource: a kind of damage and the entity that caused it, if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class DamageSource {
	private final String type;
	private final @Nullable Entity causing;

	public DamageSource(String type, @Nullable Entity causing) {
		this.type = type;
		this.causing = causing;
	}

	public @Nullable Entity getEntity() {
		return causing;
	}

	@Override
	public String toString() {
		return "DamageSource{" + type + "}";
	}
}
