// Stand-in for Minecraft's RandomizableContainer: a container whose contents are still to be rolled from a loot
// table, with the seed they will be rolled with.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

public interface RandomizableContainer extends Container {
	@Nullable ResourceKey<LootTable> getLootTable();

	long getLootTableSeed();
}
