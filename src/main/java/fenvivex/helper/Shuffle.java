/*
 * Reaches the optional Global Shuffler classes through reflection and answers what its shuffle
 * turns a drop, loot entry, recipe, trade, effect, food or brew into. load() resolves every method
 * and field handle once, and only active() calls it. The other wrappers never call load(), so
 * until active() has run their handles are still null; invoking one throws, the throw is caught,
 * and the fallback is returned. Each wrapper falls back to null, zero, an empty list or the input
 * it was given when the lookup or the call fails.
 */
package fenvivex.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import fenvivex.FenviVex;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/**
 * Every Global Shuffler class is reached through reflection, looked up once, so nothing links
 * against it when it isn't installed. Callers ask {@link #active()} first.
 */
final class Shuffle {
    /**
     * Set before any lookup is tried, so a failed or partial lookup is never attempted again.
     */
    private static boolean loaded;
    private static @Nullable Method active, seed, mappedItem, blockKey;
    private static @Nullable Method craftItem, smeltItem, stationType, tradeResult;
    private static @Nullable Method mappedEffect, foodProfile;
    private static @Nullable Method hash, mix, pick, index;
    private static @Nullable Field mobLootPermutation, potions;

    private Shuffle() {}

    /**
     * Synchronized so that concurrent first calls run the class and member lookups only once.
     */
    private static synchronized void load() {
        if (loaded){
            return;
        }
        loaded = true;
        try {
            Class<?> state = Class.forName("globalshuffler.core.ShuffleState");
            Class<?> randomizers = Class.forName("globalshuffler.core.Randomizers");
            Class<?> recipes = Class.forName("globalshuffler.recipe.RecipeShuffler");
            Class<?> pools = Class.forName("globalshuffler.core.Pools");
            Class<?> rng = Class.forName("globalshuffler.core.Rng");
            active = state.getMethod("active");
            seed = state.getMethod("seed");
            mappedItem = randomizers.getMethod("mappedItem", String.class, Object[].class);
            blockKey = randomizers.getMethod("blockKey", BlockState.class);
            craftItem = randomizers.getMethod("craftItem", ResourceKey.class);
            smeltItem = randomizers.getMethod("smeltItem", String.class, ResourceKey.class);
            stationType = recipes.getMethod("stationType", Recipe.class);
            tradeResult = randomizers.getMethod("tradeResult", Entity.class, int.class,
                    ItemStack.class);
            mappedEffect = randomizers.getMethod("mappedEffect", String.class, Object[].class);
            foodProfile = randomizers.getMethod("foodProfile", Item.class);
            hash = rng.getMethod("hash", long.class, String.class, Object[].class);
            mix = rng.getMethod("mix", long.class);
            pick = rng.getMethod("pick", List.class, long.class);
            index = rng.getMethod("index", long.class, int.class);
            mobLootPermutation = pools.getField("mobLootPermutation");
            potions = pools.getField("potions");
        } catch (ClassNotFoundException e) {
            active = null; // not installed: stay at the Global Shuffler-less default
        } catch (Throwable e) {
            // Any other failure, such as a renamed method, is logged once and then treated like an
            // absent mod. Because only active is cleared, active() reports false from then on.
            FenviVex.LOGGER.warn("Helper: couldn't read Global Shuffler, ignoring it", e);
            active = null;
        }
    }

    static boolean active() {
        load();
        try {
            // False when the mod is absent, when its lookup failed, or when its own active() call
            // throws.
            return active != null && (boolean) active.invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    static long seed() {
        try {
            // Falls back to 0 when the seed can't be read.
            return (long) seed.invoke(null);
        } catch (Throwable e) {
            return 0;
        }
    }

    static @Nullable Item mapped(String salt, Object... key) {
        try {
            return (Item) mappedItem.invoke(null, salt, key);
        } catch (Throwable e) {
            return null;
        }
    }

    static @Nullable Item blockDrop(BlockState state) {
        try {
            // Reads the block's key string first, then maps it under the "block_drop" salt; a
            // failure in either call gives null.
            return mapped("block_drop", (String) blockKey.invoke(null, state));
        } catch (Throwable e) {
            return null;
        }
    }

    static @Nullable Item loot(String category, Item original) {
        // The salt is the category with a prefix: category "chest" gives salt "loot_chest". The
        // key is the item's registry id as a string.
        return mapped("loot_" + category, BuiltInRegistries.ITEM.getKey(original).toString());
    }

    static @Nullable Item craft(ResourceKey<Recipe<?>> recipe) {
        try {
            return (Item) craftItem.invoke(null, recipe);
        } catch (Throwable e) {
            return null;
        }
    }

    static @Nullable Item smelt(Recipe<?> recipe, ResourceKey<Recipe<?>> key) {
        try {
            // The recipe's station type string is read first and then passed with the recipe key
            // to smeltItem.
            return (Item) smeltItem.invoke(null, (String) stationType.invoke(null, recipe), key);
        } catch (Throwable e) {
            return null;
        }
    }

    static ItemStack trade(Entity merchant, int offer, ItemStack original) {
        try {
            return (ItemStack) tradeResult.invoke(null, merchant, offer, original);
        } catch (Throwable e) {
            // On failure the caller gets the offer's original stack, so the trade reads as
            // unshuffled.
            return original;
        }
    }

    static @Nullable Holder<MobEffect> effect(String category, Object... key) {
        try {
            return (Holder<MobEffect>) mappedEffect.invoke(null, category, key);
        } catch (Throwable e) {
            return null;
        }
    }

    static List<ConsumeEffect> foodEffects(Item food) {
        try {
            Object profile = foodProfile.invoke(null, food);
            if (profile == null){
                return List.of();
            }
            // The profile's class isn't linked here, so its statusEffects accessor is looked up by
            // name on every call.
            return (List<ConsumeEffect>) profile.getClass().getMethod("statusEffects")
                    .invoke(profile);
        } catch (Throwable e) {
            return List.of();
        }
    }

    static ResourceKey<LootTable> mobTable(ResourceKey<LootTable> original) {
        try {
            Map<ResourceKey<LootTable>, ResourceKey<LootTable>> map =
                    (Map<ResourceKey<LootTable>, ResourceKey<LootTable>>) mobLootPermutation.get(null);
            // Loot tables missing from the permutation map map to themselves.
            return map.getOrDefault(original, original);
        } catch (Throwable e) {
            return original;
        }
    }

    /**
     * The bottle index is drawn from 0 to 2 over this array, so its order decides which hash
     * result gives which bottle.
     */
    private static final Item[] BOTTLES = {
            Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION};

    /** What the shuffler's rule says brewing {@code input} should yield, or null for "can't tell". */
    static @Nullable Need brew(String recipeId, Need input) {
        try {
            List<Holder<Potion>> pool = (List<Holder<Potion>>) potions.get(null);
            // With an empty potion pool there is nothing to pick from, so the answer is "can't
            // tell".
            if (pool.isEmpty()){
                return null;
            }
            // Keys the input by item id and potion: a plain item with no potion gives
            // "minecraft:glass_bottle|none".
            String inputKey = BuiltInRegistries.ITEM.getKey(input.item()) + "|"
                    + (input.potion() == null ? "none" : input.potion().toString());
            // One hash of seed, "brew", recipe id and input key picks the potion. The mixed form
            // of that hash picks the bottle, so the two choices don't come from the same value.
            long h = (long) hash.invoke(null, seed(), "brew", new Object[]{recipeId, inputKey});
            Holder<Potion> potion = (Holder<Potion>) pick.invoke(null, pool, h);
            Item bottle = BOTTLES[(int) index.invoke(null, (long) mix.invoke(null, h),
                    BOTTLES.length)];
            return Need.potion(bottle, potion);
        } catch (Throwable e) {
            return null;
        }
    }
}
