package fenvivex.square;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * One bingo square. The display stack, potion contents and name are derived from
 * the vanilla registries on demand.
 */
public record Square(
        Kind kind,
        Identifier id,          // item / entity type / biome / mob effect
        @Nullable Identifier potion,
        @Nullable Identifier icon,
        @Nullable String variant,
        int tier,               // obtain tier
        boolean shufflerOnly,
        int mineTier,           // 0 = not minable
        boolean mineShufflerOnly,
        int touchTier,          // 0 = not touchable
        boolean touchShufflerOnly
) {
    public enum Kind {ITEM, POTION, MOB, BIOME, EFFECT}

    /** The way a square has to be earned. */
    public enum Mode {OBTAIN, MINE, TOUCH}

    /** Obtainable in this game: shuffler-only squares need shuffler mode. */
    public boolean obtainable(boolean shufflerMode) {
        return shufflerMode || !shufflerOnly;
    }

    /** Minable: a real tier, and not shuffler-only when not playing with the shuffler. */
    public boolean minable(boolean shufflerMode) {
        // A mineTier of 0 means the square can never be mined, whatever the mode.
        return mineTier > 0 && (shufflerMode || !mineShufflerOnly);
    }

    /**
     * Same rule as minable, for touching.
     */
    public boolean touchable(boolean shufflerMode) {
        return touchTier > 0 && (shufflerMode || !touchShufflerOnly);
    }

    public int tier(Mode mode) {
        return switch (mode) {
            case OBTAIN -> tier;
            case MINE -> mineTier;
            case TOUCH -> touchTier;
        };
    }

    public boolean charged() {
        return "charged".equals(variant);
    }

    public Holder<MobEffect> effect() {
        // Throws if the id is not a registered mob effect.
        return BuiltInRegistries.MOB_EFFECT.get(id).orElseThrow();
    }

    public Item item() {
        return BuiltInRegistries.ITEM.getValue(id);
    }

    public EntityType<?> entityType() {
        return BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    /** The potion's name for vanilla lookups, or null. Falls back to the id path for unknown potions. */
    public @Nullable String potionName() {
        if (potion == null) return null;
        return BuiltInRegistries.POTION.get(potion)
                .map(h -> h.value().name())
                .orElse(potion.getPath());
    }

    /** Whether vanilla item components are bound yet; until then names come from raw translation keys. */
    public static boolean itemsReady() {
        return Items.STONE.builtInRegistryHolder().areComponentsBound();
    }

    /** Does this inventory stack satisfy the square? Potions must also carry a potion of the same name. */
    public boolean matches(ItemStack stack) {
        // Every kind except ITEM and POTION fails here, whatever the stack.
        if (stack.isEmpty() || !stack.getItem().equals(item())) return false;
        if (kind != Kind.POTION) return kind == Kind.ITEM;
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // A potion item with no potion, such as plain water contents missing, doesn't count.
        if (contents == null || contents.potion().isEmpty()) return false;
        Potion held = contents.potion().get().value();
        // Compared by potion name, so e.g. long and strong variants with different names don't
        // match each other.
        return held.name().equals(potionName());
    }

    /** Display stack for tile/reveal rendering. */
    public ItemStack iconStack() {
        return switch (kind) {
            case ITEM -> new ItemStack(item());
            case POTION -> {
                ItemStack stack = new ItemStack(item());
                BuiltInRegistries.POTION.get(potion)
                        .ifPresent(h -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(h)));
                yield stack;
            }
            // Mobs without a spawn egg fall back to a plain egg icon.
            case MOB -> new ItemStack(SpawnEggItem.byId(entityType())
                    .map(h -> (Item) h.value()).orElse(Items.EGG));
            case BIOME -> new ItemStack(BuiltInRegistries.ITEM.getValue(icon));
            case EFFECT -> new ItemStack(Items.POTION);
        };
    }

    public Component displayName() {
        return switch (kind) {
            // Before components are bound, names come from raw translation keys, built to match
            // vanilla's potion key pattern.
            case ITEM, POTION -> itemsReady()
                    ? iconStack().getHoverName()
                    : kind == Kind.POTION
                            ? Component.translatable(item().getDescriptionId() + ".effect." + potionName())
                            : Component.translatable(item().getDescriptionId());
            case MOB -> charged()
                    ? Component.literal("Charged ").append(entityType().getDescription())
                    : entityType().getDescription();
            case BIOME -> Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
            case EFFECT -> effect().value().getDisplayName();
        };
    }

    /** How-to line for the way this square has to be earned. */
    public Component howTo(Mode mode) {
        if (mode == Mode.MINE) return Component.literal("Mine it: break this block yourself");
        if (mode == Mode.TOUCH) return Component.literal("Touch it: stand on it or walk into it");
        return Component.literal(switch (kind) {
            case ITEM, POTION -> "Have one in your inventory";
            case MOB -> "Kill one";
            case BIOME -> "Walk into this biome";
            case EFFECT -> effect().value().isInstantaneous()
                    ? "Get hit by this effect (any level)"
                    : "Have this effect on you (any level)";
        });
    }

}
