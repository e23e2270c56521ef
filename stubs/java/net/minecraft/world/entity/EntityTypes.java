// Stand-in for Minecraft's EntityTypes: the entity type constants the code names.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityTypes {
	public static final EntityType<?> PLAYER = get("player");
	public static final EntityType<?> PIGLIN = get("piglin");
	public static final EntityType<?> SNOW_GOLEM = get("snow_golem");
	public static final EntityType<?> IRON_GOLEM = get("iron_golem");
	public static final EntityType<?> WITHER = get("wither");
	public static final EntityType<?> ENDER_DRAGON = get("ender_dragon");
	public static final EntityType<?> WARDEN = get("warden");
	public static final EntityType<?> ELDER_GUARDIAN = get("elder_guardian");
	public static final EntityType<?> BLOCK_DISPLAY = get("block_display");
	public static final EntityType<?> ITEM_DISPLAY = get("item_display");

	private EntityTypes() {}

	private static EntityType<?> get(String path) {
		return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(path));
	}
}
