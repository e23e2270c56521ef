// Stand-in for Minecraft's Potion: a brewable potion, known by its base name (long and strong kinds share it).
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
	private final String name;
	private final List<MobEffectInstance> effects;

	public Potion(String name) {
		this(name, List.of());
	}

	public Potion(String name, List<MobEffectInstance> effects) {
		this.name = name;
		this.effects = effects;
	}

	public List<MobEffectInstance> getEffects() {
		return effects;
	}

	public String name() {
		return name;
	}
}
