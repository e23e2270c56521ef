// Stand-in for Minecraft's TradeSet: the trades a profession offers at one level.
package net.minecraft.world.item.trading;

import java.util.List;

import net.minecraft.core.Holder;

public record TradeSet(List<Holder<VillagerTrade>> trades) {}
