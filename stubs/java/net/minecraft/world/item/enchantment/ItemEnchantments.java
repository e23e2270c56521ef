// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack with their levels.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.Holder;

public record ItemEnchantments(Object2IntMap<Holder<Enchantment>> levels) {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(Object2IntMaps.emptyMap());

	public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
		Object2IntMap<Holder<Enchantment>> copy = new Object2IntOpenHashMap<>(levels);
		copy.put(enchantment, level);
		return new ItemEnchantments(copy);
	}

	public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
		return levels.object2IntEntrySet();
	}
}
