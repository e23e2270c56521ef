// Stand-in for Minecraft's built-in registries; each entry is made the first time its id is looked up.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;

public final class BuiltInRegistries {
	public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, id -> new EntityType<>());
	public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, id -> id.getPath().endsWith("_spawn_egg")
			? new SpawnEggItem(ENTITY_TYPE.getValue(id.withPath(id.getPath().replace("_spawn_egg", ""))))
			: new Item());
	public static final Registry<Potion> POTION = new Registry<>(Registries.POTION, id -> new Potion(id.getPath()
			.replaceFirst("^(long|strong)_", "")));
	public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT, id -> new MobEffect());
	public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK,
			id -> id.getPath().equals("water") || id.getPath().equals("lava") ? new LiquidBlock() : new Block());

	private BuiltInRegistries() {}
}
