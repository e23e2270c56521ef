// Stand-in for Minecraft's LivingEntity: an entity with health and effects. hurt() asks ALLOW_DAMAGE on the server,
// takes the health, remembers who hurt it, and at zero dies, firing AFTER_DEATH.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

public class LivingEntity extends Entity {
	private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private final AttributeMap attributes;
	private float health = 20;
	private @Nullable LivingEntity lastHurtBy;
	private boolean dead;

	public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		attributes = new AttributeMap(type.defaultAttributes());
		health = getMaxHealth();
	}

	public AttributeMap getAttributes() {
		return attributes;
	}

	public double getAttributeValue(Holder<Attribute> attribute) {
		return attributes.getValue(attribute);
	}

	public float getMaxHealth() {
		return (float) getAttributeValue(Attributes.MAX_HEALTH);
	}

	public int getArmorValue() {
		return (int) getAttributeValue(Attributes.ARMOR);
	}

	/** The table its drops roll from when killed: "entities/<type>". */
	public Optional<ResourceKey<LootTable>> getLootTable() {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
		return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
				id.withPath("entities/" + id.getPath())));
	}

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack);
	}

	public float getHealth() {
		return health;
	}

	public void setHealth(float health) {
		// Not clamped here; the game keeps health between zero and the maximum.
		this.health = health;
	}

	public synchronized Collection<MobEffectInstance> getActiveEffects() {
		return List.copyOf(effects.values());
	}

	public synchronized boolean hasEffect(Holder<MobEffect> effect) {
		return effects.containsKey(effect.value());
	}

	public synchronized boolean addEffect(MobEffectInstance instance) {
		// This replaces any instance of the same effect; the game merges them instead.
		effects.put(instance.getEffect().value(), instance);
		return true;
	}

	/** The living entity the kill counts for: the last one that hurt this one. */
	public @Nullable LivingEntity getKillCredit() {
		return lastHurtBy;
	}

	public boolean hurt(DamageSource source, float amount) {
		if (dead) return false;
		if (!level().isClientSide() && !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount))
			return false;
		if (source.getEntity() instanceof LivingEntity by) lastHurtBy = by;
		// The full amount comes off here, with no armor reduction as in the game.
		health -= amount;
		if (health <= 0) die(source);
		return true;
	}

	public void die(DamageSource source) {
		if (dead) return;
		dead = true;
		if (!level().isClientSide()) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
	}

	@Override
	public boolean isAlive() {
		return !dead;
	}

	@Override
	public void tick() {
		super.tick();
		synchronized (this) {
			effects.values().removeIf(e -> !e.tick());
		}
	}
}
