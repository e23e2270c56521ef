// Stand-in for Minecraft's EntityType: one kind of entity, named by its registry id.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class EntityType<T> {
	private MobCategory category = MobCategory.MISC;
	private final Map<Holder<Attribute>, Double> attributes = new HashMap<>();

	public MobCategory getCategory() {
		return category;
	}

	/** Sets the type's spawn group (stand-in for the game's entity data). */
	public EntityType<T> category(MobCategory category) {
		this.category = category;
		return this;
	}

	/** Sets a default attribute of the type's entities (stand-in for the game's entity data). */
	public EntityType<T> attribute(Holder<Attribute> attribute, double value) {
		attributes.put(attribute, value);
		return this;
	}

	public Map<Holder<Attribute>, Double> defaultAttributes() {
		return attributes;
	}

	/** A new entity of this type, of the class the game uses for it; null for players, who aren't made this way. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public @Nullable Entity create(Level level, EntitySpawnReason reason) {
		EntityType raw = this;
		return switch (BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath()) {
			case "player" -> null;
			case "item" -> new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY);
			case "item_frame", "glow_item_frame" -> new ItemFrame(raw, level);
			case "armor_stand" -> new ArmorStand(raw, level);
			case "villager" -> new Villager(raw, level);
			case "creeper" -> new Creeper(raw, level);
			// Every other type becomes a plain Mob here, not its own class as in the game.
			default -> new Mob(raw, level);
		};
	}

	public Component getDescription() {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
		return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
	}

	@Override
	public String toString() {
		return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
	}
}
