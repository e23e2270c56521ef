// Stand-in for Minecraft's ContextKey: the typed name of one loot context parameter.
package net.minecraft.util.context;

public record ContextKey<T>(String name) {}
