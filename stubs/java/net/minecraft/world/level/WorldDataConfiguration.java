// Stand-in for Minecraft's WorldDataConfiguration: a new world's data packs and features; the default set.
package net.minecraft.world.level;

public record WorldDataConfiguration(String name) {
	public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}
