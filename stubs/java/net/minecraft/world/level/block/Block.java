// Stand-in for Minecraft's Block: one kind of block, named by its registry id, with its default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;

public class Block {
	private final BlockState defaultState = new BlockState(this);
	private final List<Property<?>> properties = new ArrayList<>();
	private float destroyTime = 1;
	private boolean requiresTool;
	private boolean collision = true;

	/** How the block breaks (stand-in for the game's block properties): its hardness, and whether it drops only
	 * with the correct tool. A negative hardness can't be broken. */
	public Block strength(float destroyTime, boolean requiresTool) {
		this.destroyTime = destroyTime;
		this.requiresTool = requiresTool;
		return this;
	}

	/** Nothing collides with the block (stand-in for the game's block properties). */
	public Block noCollision() {
		collision = false;
		return this;
	}

	/** Adds a property its states carry (stand-in for the game's block state definition). */
	public Block property(Property<?> property) {
		properties.add(property);
		return this;
	}

	public List<Property<?>> properties() {
		return properties;
	}

	public float destroyTime() {
		return destroyTime;
	}

	public boolean requiresTool() {
		return requiresTool;
	}

	public boolean hasCollision() {
		return collision && this != Blocks.AIR;
	}

	public Component getName() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
	}

	/** The item of the same id; air, the liquids and portals have none. */
	public Item asItem() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return this == Blocks.AIR || this instanceof LiquidBlock || id.getPath().endsWith("portal")
				? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
	}

	/** The block of the item's id, or air when there is none. */
	public static Block byItem(Item item) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		// Matched by id, while the game maps only block items to their block; the redstone item,
		// for one, gives air here, not redstone wire.
		return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : Blocks.AIR;
	}

	/** The table its drops roll from: "blocks/<block>"; none for air. */
	public Optional<ResourceKey<LootTable>> getLootTable() {
		if (this == Blocks.AIR) return Optional.empty();
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
				id.withPath("blocks/" + id.getPath())));
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}
}
