// Stand-in for Minecraft's LootContextParamSets: which parameters each kind of loot roll needs and may have.
package net.minecraft.world.level.storage.loot.parameters;

import static net.minecraft.world.level.storage.loot.parameters.LootContextParams.*;

import java.util.Set;

import net.minecraft.util.context.ContextKeySet;

public final class LootContextParamSets {
	public static final ContextKeySet BLOCK = ContextKeySet.of(Set.of(ORIGIN, TOOL, BLOCK_STATE), Set.of(THIS_ENTITY));
	public static final ContextKeySet ENTITY = ContextKeySet.of(Set.of(THIS_ENTITY, ORIGIN, DAMAGE_SOURCE),
			Set.of(ATTACKING_ENTITY, DIRECT_ATTACKING_ENTITY, LAST_DAMAGE_PLAYER));
	public static final ContextKeySet FISHING = ContextKeySet.of(Set.of(ORIGIN, TOOL), Set.of(THIS_ENTITY));
	public static final ContextKeySet PIGLIN_BARTER = ContextKeySet.of(Set.of(THIS_ENTITY), Set.of());
	public static final ContextKeySet CHEST = ContextKeySet.of(Set.of(ORIGIN), Set.of(THIS_ENTITY));

	private LootContextParamSets() {}
}
