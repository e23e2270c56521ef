// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots, or the loot table and seed it will be filled from
// when first opened.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

public class ChestBlockEntity extends BlockEntity implements RandomizableContainer {
	private final ItemStack[] items = new ItemStack[27];
	private @Nullable ResourceKey<LootTable> lootTable;
	private long lootTableSeed;

	public ChestBlockEntity(BlockPos pos) {
		super(pos);
		Arrays.fill(items, ItemStack.EMPTY);
	}

	public void setLootTable(@Nullable ResourceKey<LootTable> table, long seed) {
		lootTable = table;
		lootTableSeed = seed;
	}

	@Override
	public @Nullable ResourceKey<LootTable> getLootTable() {
		return lootTable;
	}

	@Override
	public long getLootTableSeed() {
		return lootTableSeed;
	}

	@Override
	public int getContainerSize() {
		return items.length;
	}

	/**
	 * Returns the slot as stored; Minecraft's fills the chest from its loot table first.
	 */
	@Override
	public ItemStack getItem(int slot) {
		return items[slot];
	}

	public void setItem(int slot, ItemStack stack) {
		items[slot] = stack;
	}
}
