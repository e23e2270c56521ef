// Stand-in for Minecraft's LootTable: pools of weighted entries; each roll of a pool picks one entry by weight and
// gives its item in a count between min and max (an AIR entry gives nothing).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
	public static final LootTable EMPTY = new LootTable(ContextKeySet.of(java.util.Set.of(), java.util.Set.of()), List.of());

	private final ContextKeySet paramSet;
	private final List<Pool> pools;

	public LootTable(ContextKeySet paramSet, List<Pool> pools) {
		this.paramSet = paramSet;
		this.pools = List.copyOf(pools);
	}

	public ContextKeySet getParamSet() {
		return paramSet;
	}

	public List<ItemStack> getRandomItems(LootParams params, long seed) {
		return getRandomItems(params, RandomSource.create(seed));
	}

	public List<ItemStack> getRandomItems(LootParams params, RandomSource random) {
		List<ItemStack> items = new ArrayList<>();
		for (Pool pool : pools) {
			int total = pool.entries().stream().mapToInt(Entry::weight).sum();
			for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
				int pick = random.nextInt(total);
				for (Entry entry : pool.entries()) {
					pick -= entry.weight();
					if (pick >= 0) continue;
					int count = entry.min() + random.nextInt(entry.max() - entry.min() + 1);
					ItemStack stack = new ItemStack(entry.item(), count);
					if (!stack.isEmpty()) items.add(stack);
					break;
				}
			}
		}
		return items;
	}

	public record Pool(int rolls, List<Entry> entries) {}

	public record Entry(Item item, int weight, int min, int max) {}
}
