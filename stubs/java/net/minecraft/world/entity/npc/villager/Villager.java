// Stand-in for Minecraft's Villager: a merchant with a profession, jobless ("none") until given one.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class Villager extends AbstractVillager {
	private @Nullable VillagerData data;

	public Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
	}

	public VillagerData getVillagerData() {
		if (data == null) data = new VillagerData(level().registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
				.getOrThrow(VillagerProfession.NONE));
		return data;
	}

	public void setVillagerData(VillagerData data) {
		this.data = data;
	}
}
