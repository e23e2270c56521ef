// Stand-in for Minecraft's TradeCost: the item a trade asks for.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public record TradeCost(Holder<Item> item) {}
