// Stand-in for Minecraft's AttributeMap: the attributes a living entity has, with their values.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
	private final Map<Attribute, Double> values = new HashMap<>();

	public AttributeMap(Map<Holder<Attribute>, Double> values) {
		values.forEach((attribute, value) -> this.values.put(attribute.value(), value));
	}

	public boolean hasAttribute(Holder<Attribute> attribute) {
		return values.containsKey(attribute.value());
	}

	public double getValue(Holder<Attribute> attribute) {
		// An absent attribute gives its default here; the game throws instead.
		return values.getOrDefault(attribute.value(), attribute.value().defaultValue());
	}
}
