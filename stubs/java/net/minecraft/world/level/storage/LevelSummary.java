// Stand-in for Minecraft's LevelSummary: a world in the saves folder, by folder name.
package net.minecraft.world.level.storage;

public record LevelSummary(String getLevelId) {
}
