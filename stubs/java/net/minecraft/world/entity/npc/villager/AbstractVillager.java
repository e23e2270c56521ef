// Stand-in for Minecraft's AbstractVillager: a merchant with its offers (unset until given). It implements the mod's
// accessor, as the woven class does.
package net.minecraft.world.entity.npc.villager;

import fenvivex.mixin.AbstractVillagerAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class AbstractVillager extends Mob implements AbstractVillagerAccessor {
	private @Nullable MerchantOffers offers;

	public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
		super(type, level);
	}

	public void setOffers(MerchantOffers offers) {
		this.offers = offers;
	}

	@Override
	public @Nullable MerchantOffers fenviVex$offers() {
		return offers;
	}
}
