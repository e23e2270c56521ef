// Stand-in for Minecraft's MobEffect: a status effect, named by its registry id.
package net.minecraft.world.effect;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MobEffect {
	private static final Set<String> INSTANT = Set.of("instant_health", "instant_damage", "saturation");

	private Identifier id() {
		return BuiltInRegistries.MOB_EFFECT.getKey(this);
	}

	public Component getDisplayName() {
		return Component.translatable("effect." + id().getNamespace() + "." + id().getPath());
	}

	public boolean isInstantaneous() {
		return INSTANT.contains(id().getPath());
	}
}
