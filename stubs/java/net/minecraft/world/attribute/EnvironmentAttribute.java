// Stand-in for Minecraft's EnvironmentAttribute: a named value a biome can set.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name) {}
