// Stand-in for Minecraft's AttributeModifier: an amount added to an attribute.
package net.minecraft.world.entity.ai.attributes;

public record AttributeModifier(double amount) {}
