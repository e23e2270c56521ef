// Stand-in for Minecraft's LevelResource: a path inside a world folder; ROOT is the folder itself (".").
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
	public static final LevelResource ROOT = new LevelResource(".");
}
