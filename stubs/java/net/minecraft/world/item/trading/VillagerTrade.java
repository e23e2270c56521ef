// Stand-in for Minecraft's VillagerTrade: one trade of a trade set, what it wants and what it gives. It implements
// the mod's accessor, as the woven class does.
package net.minecraft.world.item.trading;

import fenvivex.mixin.VillagerTradeAccessor;

import net.minecraft.world.item.ItemStackTemplate;

public class VillagerTrade implements VillagerTradeAccessor {
	private final TradeCost wants;
	private final ItemStackTemplate gives;

	public VillagerTrade(TradeCost wants, ItemStackTemplate gives) {
		this.wants = wants;
		this.gives = gives;
	}

	@Override
	public ItemStackTemplate fenviVex$gives() {
		return gives;
	}

	@Override
	public TradeCost fenviVex$wants() {
		return wants;
	}
}
