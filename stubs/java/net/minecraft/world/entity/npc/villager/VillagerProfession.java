// Stand-in for Minecraft's VillagerProfession: a job, with its trade sets by level and the job sites it takes.
package net.minecraft.world.entity.npc.villager;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.trading.TradeSet;

public record VillagerProfession(Map<Integer, ResourceKey<TradeSet>> tradeSetsByLevel, Predicate<Holder<PoiType>> heldJobSite) {
	public static final ResourceKey<VillagerProfession> NONE = ResourceKey.create(Registries.VILLAGER_PROFESSION,
			Identifier.withDefaultNamespace("none"));

	/** A profession with no trades and no job site (stand-in for one the game's data doesn't fill in). */
	public static VillagerProfession jobless() {
		return new VillagerProfession(Map.of(), poi -> false);
	}
}
