package fenvivex.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import fenvivex.FenviVex;
import fenvivex.mixin.VillagerTradeAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ImbueRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jspecify.annotations.Nullable;

/**
 * One learned answer key for this world, instant to query:
 *
 * <ul>
 *   <li><b>Blocks and mobs</b> are rolled straight from the loot tables the game runs, many times over.
 *   <li><b>Crafting</b> is lifted from hand / table / furnace / stonecutter / smithing / brewing recipes,
 *       including potion contents as Needs.
 *   <li><b>Fishing and piglin bartering</b> share one rolling routine, per-item probabilities.
 *   <li><b>Worldgen</b> comes from the generator biome sources and structure spawn overrides, plus a
 *       hand list of structure mobs.
 * </ul>
 *
 * <p>Cached against (server, shuffle seed) and dropped by {@link #forget}.
 */
public final class Knowledge {
	/** Average rolls per block loot table (per tool variant). */
	private static final int BLOCK_ROLLS = 10;
	/** Average rolls per mob loot table. */
	private static final int MOB_ROLLS = 16;
	/** Rolls per fishing/barter loot table. */
	private static final int CHANCE_ROLLS = 400;

	private static @Nullable Knowledge cached;
	private static @Nullable MinecraftServer cachedServer;

	public record BlockDrop(Block block, double perBreak, boolean silk, boolean shears) {}

	public record MobDrop(EntityType<?> type, double perKill) {}

	public enum Station { HAND, TABLE, FURNACE, STONECUTTER, SMITHING, BREWING, WATER }

	/** One way to make something. {@code slots} each list acceptable ingredient alternatives; potion
	 * recipes encode their contents in {@link Need#potion} inputs/outputs. */
	public record Recipe(String id, Station station, List<List<Need>> slots, int out) {}

	/** One villager offer, from the profession's first-level trade set. */
	public record Trade(
		Holder<VillagerProfession> profession,
		@Nullable Block jobBlock,
		Need wants,
		int wantsCount,
		Need gives
	) {}

	/** A way to get an effect. */
	public sealed interface EffectSource permits Consume, CraftedConsume, MobHit, Tip {}

	/** Drink this exact potion / eat this exact item. */
	public record Consume(Need need) implements EffectSource {}

	/** Eat the result of {@code recipe} (a suspicious stew). */
	public record CraftedConsume(Recipe recipe) implements EffectSource {}

	/** Hit a mob of this type. */
	public record MobHit(EntityType<?> type) implements EffectSource {}

	/** How to get it some other way. */
	public record Tip(String text) implements EffectSource {}

	private static final ThreadLocal<Boolean> LOOKING = ThreadLocal.withInitial(() -> false);

	/** Whether this thread is currently inside {@link #lookOnly}. */
	public static boolean looking() {
		return LOOKING.get();
	}

	/**
	 * Runs {@code rolls} with {@link #looking} set on this thread, restoring the previous value after.
	 */
	static <T> T lookOnly(Supplier<T> rolls) {
		// The previous value is restored rather than cleared, so nested lookOnly calls leave the
		// outer one still looking.
		boolean was = LOOKING.get();
		LOOKING.set(true);
		try {
			return rolls.get();
		} finally {
			LOOKING.set(was);
		}
	}

	public final boolean shuffled;
	private final long seed;

	public final Map<Item, List<BlockDrop>> blockDrops = new IdentityHashMap<>();
	public final Map<Item, List<MobDrop>> mobDrops = new IdentityHashMap<>();
	public final Map<Need, List<Recipe>> recipes = new HashMap<>();
	/** Fishing (per cast) or piglin bartering (per barter) probabilities. */
	public final Map<Item, Double> fishing = new IdentityHashMap<>();
	public final Map<Item, Double> barter = new IdentityHashMap<>();
	/** Profession first-level offers that sell this item. */
	public final Map<Item, List<Trade>> trades = new IdentityHashMap<>();
	/** Up to three named places where each item turns up as found loot. */
	public final Map<Item, List<String>> foundLoot = new IdentityHashMap<>();

	/** Biomes where each mob can spawn, across every level of the server. */
	public final Map<EntityType<?>, Set<Holder<Biome>>> spawnBiomes = new IdentityHashMap<>();
	/** Best spawn weight share of each mob within a biome's category. */
	public final Map<EntityType<?>, Double> spawnShare = new IdentityHashMap<>();
	/** Structures spawning a type — both {@code spawn_overrides} and the hand list
	 * ({@link #STRUCTURE_MOBS}). */
	public final Map<EntityType<?>, Set<Holder<Structure>>> spawnStructures = new IdentityHashMap<>();
	/** Dimension a biome belongs to; {@link #structureDimension} is that through any placed structure. */
	public final Map<Holder<Biome>, ResourceKey<Level>> biomeDimension = new HashMap<>();
	public final Map<Holder<Structure>, ResourceKey<Level>> structureDimension = new HashMap<>();
	/** Everything learned about how to get each effect. */
	public final Map<Holder<MobEffect>, List<EffectSource>> effects = new HashMap<>();

	private final Map<Block, List<Item>> correctTools = new IdentityHashMap<>();
	private final List<Item> toolItems = new ArrayList<>();

	private Knowledge(boolean shuffled, long seed) {
		this.shuffled = shuffled;
		this.seed = seed;
	}

	/** Learned-once, instant-to-read truth for the current world (and seed, if shuffled). */
	public static Knowledge get(ServerLevel level, ServerPlayer player) {
		MinecraftServer server = level.getServer();
		boolean shuffled = Shuffle.active();
		long seed = shuffled ? Shuffle.seed() : 0;
		Knowledge k = cached;
		// The cache is rebuilt whenever the server, the shuffle state or the shuffle seed differs
		// from what it was learned under; an unshuffled world always carries seed 0, so toggling
		// shuffle off then on with the same seed still rebuilds.
		if (k == null || cachedServer != server || k.shuffled != shuffled || k.seed != seed) {
			long start = System.nanoTime();
			k = new Knowledge(shuffled, seed);
			Knowledge learning = k;
			// Learning runs inside lookOnly so code that checks looking() can tell these loot
			// rolls and entity creations apart from real play.
			lookOnly(() -> {
				learning.build(level, player);
				return null;
			});
			// The cache is only replaced after build returns; each learn step swallows its own
			// failure, so a partly learned Knowledge is still cached.
			cached = k;
			cachedServer = server;
			FenviVex.LOGGER.info("Helper: learned this world in {} ms{}",
				(System.nanoTime() - start) / 1_000_000,
				shuffled ? " (shuffled)" : "");
		}
		return k;
	}

	/** Drop the learned answers so the next query re-learns. */
	public static void forget() {
		cached = null;
		cachedServer = null;
	}

	/** Every tool that is correct for drops from this block, in iteration order. */
	public List<Item> toolsFor(BlockState state) {
		if (!state.requiresCorrectToolForDrops()) return List.of();
		return correctTools.computeIfAbsent(state.getBlock(), b -> {
			List<Item> tools = new ArrayList<>();
			for (Item item : toolItems) {
				Tool tool = item.components().get(DataComponents.TOOL);
				if (tool != null && tool.isCorrectForDrops(state)) tools.add(item);
			}
			return tools;
		});
	}

	private void build(ServerLevel level, ServerPlayer player) {
		for (Item item : BuiltInRegistries.ITEM) {
			if (item.components().has(DataComponents.TOOL)) toolItems.add(item);
		}
		// Fixed seed keeps the learned numbers stable between builds.
		RandomSource random = RandomSource.create(4242);
		safely("blocks", () -> learnBlocks(level, player, random));
		safely("mobs", () -> learnMobs(level, player, random));
		safely("recipes", () -> learnRecipes(level));
		safely("fishing", () -> learnChances(level, player, random));
		safely("trades", () -> learnTrades(level));
		safely("loot", () -> learnFoundLoot(level, player, random));
		safely("spawns", () -> learnSpawns(level.getServer()));
		safely("effects", () -> learnEffects(level));
	}

	private void safely(String what, Runnable step) {
		try {
			step.run();
		} catch (Throwable e) {
			FenviVex.LOGGER.warn("Helper: couldn't learn {}", what, e);
		}
	}

	// Candidate tools for breaking a block in the normal roll.
	private static final Item[] BEST_TOOLS = {
		Items.NETHERITE_PICKAXE, Items.NETHERITE_AXE, Items.NETHERITE_SHOVEL,
		Items.NETHERITE_HOE, Items.NETHERITE_SWORD,
	};

	/** Rolls per found-loot table. */
	private static final int FOUND_ROLLS = 40;

	private void learnBlocks(ServerLevel level, ServerPlayer player, RandomSource random) {
		// Silk-touch and shears probes, rolled beside the best tool.
		ItemStack silk = new ItemStack(Items.NETHERITE_PICKAXE);
		level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.get(Enchantments.SILK_TOUCH)
			.ifPresent(e -> silk.enchant(e, 1));
		ItemStack shears = new ItemStack(Items.SHEARS);

		for (Block block : BuiltInRegistries.BLOCK) {
			Optional<ResourceKey<LootTable>> key = block.getLootTable();
			if (key.isEmpty()) continue;
			LootTable table = level.getServer().reloadableRegistries().getLootTable(key.get());
			if (table == LootTable.EMPTY) continue;
			BlockState state = grown(block.defaultBlockState());
			ItemStack tool = bestTool(state);
			Map<Item, Double> normal = rollBlock(level, player, table, state, tool, random);
			Map<Item, Double> withShears = rollBlock(level, player, table, state, shears, random);
			Map<Item, Double> withSilk = rollBlock(level, player, table, state, silk, random);
			// In shuffled worlds the shears and silk rolls are still made but ignored; only the
			// normal total counts.
			if (shuffled) {
				// The shuffled world routes the whole drop of a block to one item.
				double total = normal.values().stream().mapToDouble(Double::doubleValue).sum();
				// Shuffle.blockDrop is only asked when the normal roll produced something, so
				// blocks with empty rolls never map to an item.
				Item mapped = total > 0 ? Shuffle.blockDrop(state) : null;
				if (mapped != null) addBlockDrop(mapped, new BlockDrop(block, total, false, false));
				continue;
			}
			normal.forEach((item, per) -> addBlockDrop(item, new BlockDrop(block, per, false, false)));
			// An item is marked as needing shears only when the normal tool never dropped it; silk
			// below is marked only when neither normal nor shears gave it, so each item appears
			// once per block with the easiest way first.
			withShears.forEach((item, per) -> {
				if (!normal.containsKey(item)) addBlockDrop(item, new BlockDrop(block, per, false, true));
			});
			withSilk.forEach((item, per) -> {
				if (!normal.containsKey(item) && !withShears.containsKey(item))
					addBlockDrop(item, new BlockDrop(block, per, true, false));
			});
		}
	}

	private void addBlockDrop(Item item, BlockDrop drop) {
		// Air stacks are dropped so no entry is keyed by it.
		if (item != Items.AIR) blockDrops.computeIfAbsent(item, i -> new ArrayList<>()).add(drop);
	}

	/** Fully grown, so age-sensitive drops roll at their best. */
	static BlockState grown(BlockState state) {
		for (Property<?> property : state.getProperties()) {
			if (property instanceof IntegerProperty ints && property.getName().equals("age")) {
				// orElse(0) only guards an empty value list; age properties always list at least
				// one value.
				int max = ints.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
				state = state.setValue(ints, max);
			}
		}
		return state;
	}

	/** The fastest netherite tool that actually speeds up this block, or the first correct one for a
	 * block that needs one; empty when none applies. */
	private static ItemStack bestTool(BlockState state) {
		ItemStack best = ItemStack.EMPTY;
		// Starting at 1.0 means a tool must be strictly faster than a bare hand to win on speed
		// alone.
		float speed = 1.0f;
		for (Item item : BEST_TOOLS) {
			Tool tool = item.components().get(DataComponents.TOOL);
			if (tool == null) continue;
			float s = tool.getMiningSpeed(state);
			// A faster tool wins; otherwise the first correct tool for a block that requires one.
			if (s > speed || (state.requiresCorrectToolForDrops() && tool.isCorrectForDrops(state) && best.isEmpty())) {
				best = new ItemStack(item);
				speed = Math.max(speed, s);
			}
		}
		return best;
	}

	private static Map<Item, Double> rollBlock(ServerLevel level, ServerPlayer player, LootTable table, BlockState state, ItemStack tool, RandomSource random) {
		Map<Item, Double> totals = new IdentityHashMap<>();
		try {
			LootParams params = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, player.position())
				.withParameter(LootContextParams.TOOL, tool)
				.withParameter(LootContextParams.BLOCK_STATE, state)
				.withParameter(LootContextParams.THIS_ENTITY, player)
				.create(LootContextParamSets.BLOCK);
			for (int r = 0; r < BLOCK_ROLLS; r++) {
				for (ItemStack stack : table.getRandomItems(params, random)) {
					// Each stack adds count / rolls, so the map holds the average per break; for
					// example 10 rolls giving 3, 0 and 1 items across three of them average 0.4.
					totals.merge(stack.getItem(), stack.getCount() / (double) BLOCK_ROLLS, Double::sum);
				}
			}
		} catch (Throwable ignored) {
			// a broken table yields nothing rather than a broken build
		}
		return totals;
	}

	private void learnMobs(ServerLevel level, ServerPlayer player, RandomSource random) {
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			// Players are skipped since they cannot be created as standalone entities here.
			if (type == EntityTypes.PLAYER) continue;
			Entity entity;
			try {
				// LOAD reason creates the entity without its spawn-time setup; types that cannot
				// be created this way are skipped.
				entity = type.create(level, EntitySpawnReason.LOAD);
			} catch (Throwable e) {
				continue;
			}
			if (!(entity instanceof LivingEntity living)) continue;
			Optional<ResourceKey<LootTable>> key = living.getLootTable();
			if (key.isEmpty()) continue;
			// Shuffled worlds roll the table the shuffle maps this one to.
			ResourceKey<LootTable> tableKey = shuffled ? Shuffle.mobTable(key.get()) : key.get();
			LootTable table = level.getServer().reloadableRegistries().getLootTable(tableKey);
			if (table == LootTable.EMPTY) continue;
			living.setPos(player.position());
			Map<Item, Double> totals = new IdentityHashMap<>();
			try {
				LootParams params = new LootParams.Builder(level)
					.withParameter(LootContextParams.THIS_ENTITY, living)
					.withParameter(LootContextParams.ORIGIN, player.position())
					.withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().playerAttack(player))
					.withParameter(LootContextParams.ATTACKING_ENTITY, player)
					.withParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, player)
					// Last hit by this player, so player-kill drops roll too.
					.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
					.create(LootContextParamSets.ENTITY);
				for (int r = 0; r < MOB_ROLLS; r++) {
					for (ItemStack stack : table.getRandomItems(params, random)) {
						totals.merge(stack.getItem(), stack.getCount() / (double) MOB_ROLLS, Double::sum);
					}
				}
			} catch (Throwable ignored) {
				continue;
			}
			totals.forEach((item, per) -> mobDrops.computeIfAbsent(item, i -> new ArrayList<>())
				.add(new MobDrop(type, per)));
		}
	}

	private void learnRecipes(ServerLevel level) {
		Registry<Potion> potions = level.registryAccess().lookupOrThrow(Registries.POTION);
		for (RecipeHolder<?> holder : level.getServer().getRecipeManager().getRecipes()) {
			try {
				learnRecipe(holder, potions);
			} catch (Throwable ignored) {
			}
		}
		// Filling a glass bottle with water has no recipe of its own.
		addRecipe(Need.potion(Items.POTION, level.registryAccess().lookupOrThrow(Registries.POTION)
				.getOrThrow(Potions.WATER.unwrapKey().orElseThrow())),
			new Recipe("water_bottle", Station.WATER, List.of(List.of(Need.of(Items.GLASS_BOTTLE))), 1));
	}

	private void learnRecipe(RecipeHolder<?> holder, Registry<Potion> potions) {
		net.minecraft.world.item.crafting.Recipe<?> recipe = holder.value();
		String id = holder.id().identifier().toString();
		if (recipe instanceof ImbueRecipe) {
			// 8 arrows + 1 lingering potion → 8 tipped arrows, learned once per potion.
			List<Need> lingering = new ArrayList<>();
			// Every registered potion becomes an alternative, including ones with no effects.
			for (Holder<Potion> potion : potions.listElements().toList()) lingering.add(Need.potion(Items.LINGERING_POTION, potion));
			List<List<Need>> slots = new ArrayList<>();
			for (int i = 0; i < 8; i++) slots.add(List.of(Need.of(Items.ARROW)));
			// Shuffled worlds remap the result; any lingering potion fills the last slot.
			if (shuffled) {
				Item mapped = Shuffle.craft(holder.id());
				if (mapped != null) {
					slots.add(lingering);
					// The mapped result gets one recipe with all lingering potions in one slot,
					// not one per potion.
					addRecipe(Need.of(mapped), new Recipe(id, Station.TABLE, slots, shuffledCount(8, mapped)));
				}
				return;
			}
			for (Need bottle : lingering) {
				// A fresh copy per potion, so each recipe's ninth slot holds only its own bottle.
				List<List<Need>> s = new ArrayList<>(slots);
				s.add(List.of(bottle));
				addRecipe(new Need(Items.TIPPED_ARROW, bottle.potion()), new Recipe(id, Station.TABLE, s, 8));
			}
			return;
		}
		if (recipe instanceof BrewingRecipe brewing) {
			List<Need> inputs = potionAlternatives(brewing.getInput());
			List<Need> reagents = alternatives(brewing.getReagent().ingredient());
			Need output = Need.of(brewing.getOutput());
			for (Need input : inputs) {
				// In shuffled worlds the shuffle decides the result per input potion; a null
				// mapping drops that input.
				Need result = shuffled ? Shuffle.brew(id, input) : output;
				if (result != null) addRecipe(result, new Recipe(id, Station.BREWING, List.of(List.of(input), reagents), 1));
			}
			return;
		}
		if (recipe instanceof SmeltingRecipe cooking) {
			ItemStackTemplate made = displayedResult(recipe);
			if (made == null) return;
			Need result = Need.of(made);
			int out = made.count();
			if (shuffled) {
				Item mapped = Shuffle.smelt(recipe, holder.id());
				if (mapped == null) return;
				result = Need.of(mapped);
				out = shuffledCount(out, mapped);
			}
			addRecipe(result, new Recipe(id, Station.FURNACE, List.of(alternatives(cooking.input())), out));
			return;
		}
		// Other cooking recipes (blasting, smoking, campfire) are left out.
		if (recipe instanceof AbstractCookingRecipe) return;
		if (recipe instanceof StonecutterRecipe cutting) {
			ItemStackTemplate made = displayedResult(recipe);
			if (made != null) addRecipe(Need.of(made), new Recipe(id, Station.STONECUTTER, List.of(alternatives(cutting.input())), made.count()));
			return;
		}
		ItemStackTemplate result = displayedResult(recipe);
		// Recipes with no fixed displayed result or that can't be placed in a grid are skipped.
		if (result == null || recipe.placementInfo().isImpossibleToPlace()) return; // dynamic specials
		List<List<Need>> slots = new ArrayList<>();
		for (Ingredient ingredient : recipe.placementInfo().ingredients()) {
			List<Need> fits = alternatives(ingredient);
			// A transmute recipe's result item doesn't count as its own input.
			if (recipe instanceof net.minecraft.world.item.crafting.TransmuteRecipe)
				fits = fits.stream().filter(n -> n.item() != result.item().value()).toList();
			slots.add(fits);
		}
		if (slots.isEmpty()) return; // makes ingredients from nothing
		Station station;
		if (recipe instanceof SmithingTransformRecipe) station = Station.SMITHING;
		else if (recipe instanceof CraftingRecipe) {
			boolean small = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe s
				? s.getWidth() <= 2 && s.getHeight() <= 2
				: slots.size() <= 4;
			station = small ? Station.HAND : Station.TABLE;
		} else return;
		Need made = Need.of(result);
		// A displayed count of zero or less still counts as one made.
		int out = Math.max(1, result.count());
		// Shuffled worlds keep each crafting recipe's ingredients but remap its result.
		if (shuffled && recipe instanceof CraftingRecipe) {
			Item mapped = Shuffle.craft(holder.id());
			if (mapped == null) return;
			made = Need.of(mapped);
			out = shuffledCount(out, mapped);
		}
		Recipe learned = new Recipe(id, station, slots, out);
		addRecipe(made, learned);
		// A suspicious stew recipe also tells which effects eating the stew gives.
		SuspiciousStewEffects stew = result.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
		// Stew effects are learned only unshuffled, since a shuffled recipe's result is no longer
		// the stew.
		if (stew != null && !shuffled) {
			for (SuspiciousStewEffects.Entry entry : stew.effects()) {
				addEffect(entry.effect(), new CraftedConsume(learned));
			}
		}
	}

	// A remapped result count is clamped to one stack of the new item (and at least 1).
	private static int shuffledCount(int count, Item mapped) {
		// For example 8 arrows remapped to a 1-stack item gives 1; remapped to a 64-stack item
		// stays 8.
		return Math.max(1, Math.min(count, mapped.getDefaultMaxStackSize()));
	}

	private static @Nullable ItemStackTemplate displayedResult(net.minecraft.world.item.crafting.Recipe<?> recipe) {
		for (RecipeDisplay display : recipe.display()) {
			SlotDisplay slot = display.result();
			// Only the first display with an item result is used; other display kinds are passed
			// over.
			if (slot instanceof SlotDisplay.ItemStackSlotDisplay stack) return stack.stack();
			if (slot instanceof SlotDisplay.ItemSlotDisplay item) return new ItemStackTemplate(item.item().value());
		}
		return null;
	}

	private static List<Need> alternatives(Ingredient ingredient) {
		return ingredient.items().map(holder -> Need.of(holder.value())).toList();
	}

	private static List<Need> potionAlternatives(PotionIngredient ingredient) {
		List<Need> result = new ArrayList<>();
		for (Holder<Item> item : ingredient.ingredient().items().toList()) {
			// The potion set is the same for every item, so each listed item is paired with every
			// listed potion; without a potion set the bare item is the need.
			Optional<HolderSet<Potion>> potions = ingredient.potions().flatMap(p -> p.potions());
			if (potions.isPresent()) {
				for (Holder<Potion> potion : potions.get()) result.add(Need.potion(item.value(), potion));
			} else {
				result.add(Need.of(item.value()));
			}
		}
		return result;
	}

	private void addRecipe(Need result, Recipe recipe) {
		if (result.item() != Items.AIR) recipes.computeIfAbsent(result, r -> new ArrayList<>()).add(recipe);
	}

	/**
	 * Natural places each item turns up in: chests, vaults, brushing, trial spawners and a few
	 * gameplay tables, at most three per item.
	 */
	private void learnFoundLoot(ServerLevel level, ServerPlayer player, RandomSource random) {
		var tables = level.getServer().reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE);
		for (var ref : tables.listElements().toList()) {
			String where = lootPlace(ref.key().identifier().getPath());
			if (where == null) continue;
			LootTable table = ref.value();
			LootParams params;
			try {
				// Supply only the parameters the table allows.
				Set<ContextKey<?>> allowed = table.getParamSet().allowed();
				LootParams.Builder builder = new LootParams.Builder(level);
				if (allowed.contains(LootContextParams.ORIGIN)) builder.withParameter(LootContextParams.ORIGIN, player.position());
				if (allowed.contains(LootContextParams.THIS_ENTITY)) builder.withParameter(LootContextParams.THIS_ENTITY, player);
				if (allowed.contains(LootContextParams.TOOL)) builder.withParameter(LootContextParams.TOOL, new ItemStack(Items.BRUSH));
				// Tables whose required parameters aren't among these three fail to build and are
				// skipped.
				params = builder.create(table.getParamSet());
			} catch (Throwable e) {
				continue; // a context we can't build is skipped
			}
			for (int r = 0; r < FOUND_ROLLS; r++) {
				try {
					for (ItemStack stack : table.getRandomItems(params, random)) {
						// Shuffled worlds map the rolled item; null means it isn't counted.
						Item item = shuffled ? Shuffle.loot("container", stack.getItem()) : stack.getItem();
						if (item == null) continue;
						List<String> places = foundLoot.computeIfAbsent(item, i -> new ArrayList<>());
						if (places.size() < 3 && !places.contains(where)) places.add(where);
					}
				} catch (Throwable e) {
					// One failing roll abandons the rest of that table's rolls but keeps what
					// earlier rolls found.
					break;
				}
			}
		}
	}

	/** Readable "where" from a loot table path; null for tables that aren't found loot. */
	private static @Nullable String lootPlace(String path) {
		// The ominous reward check must come first, since its path also starts with the plain
		// reward prefix.
		if (path.startsWith("chests/trial_chambers/reward_ominous")) return "ominous trial chamber vaults";
		if (path.startsWith("chests/trial_chambers/reward")) return "trial chamber vaults";
		if (path.startsWith("chests/")) {
			String place = path.substring("chests/".length())
				.replace("village/village_", "village ")
				.replace("simple_dungeon", "dungeon")
				.replaceAll("_chest$", "")
				.replace('/', ' ')
				.replace('_', ' ');
			return place + " chests";
		}
		if (path.startsWith("archaeology/")) {
			// ocean_ruin_warm reads as "warm ocean ruins".
			String place = path.substring("archaeology/".length()).replaceAll("^(.*)_(warm|cold)$", "$2_$1s");
			return "brushing suspicious sand or gravel in " + place.replace('_', ' ');
		}
		if (path.startsWith("spawners/ominous")) return "ominous trial spawners";
		if (path.startsWith("spawners/")) return "trial spawners";
		return switch (path) {
			case "gameplay/sniffer_digging" -> "Sniffers digging";
			case "gameplay/cat_morning_gift" -> "a tamed cat's morning gifts";
			case "gameplay/panda_sneeze" -> "sneezing baby pandas";
			case "gameplay/armadillo_shed" -> "Armadillos shedding";
			case "gameplay/turtle_grow" -> "baby turtles growing up";
			default -> null;
		};
	}

	private void learnChances(ServerLevel level, ServerPlayer player, RandomSource random) {
		LootTable fish = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING);
		LootParams fishParams = new LootParams.Builder(level)
			.withParameter(LootContextParams.ORIGIN, player.position())
			.withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
			.withParameter(LootContextParams.THIS_ENTITY, player)
			.create(LootContextParamSets.FISHING);
		rollChances(fish, fishParams, random, fishing, "fishing");

		// Bartering is skipped when a piglin can't be created, leaving the barter map empty.
		Entity piglin = EntityTypes.PIGLIN.create(level, EntitySpawnReason.LOAD);
		if (piglin != null) {
			piglin.setPos(player.position());
			LootTable barterTable = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.PIGLIN_BARTERING);
			LootParams barterParams = new LootParams.Builder(level)
				.withParameter(LootContextParams.THIS_ENTITY, piglin)
				.create(LootContextParamSets.PIGLIN_BARTER);
			rollChances(barterTable, barterParams, random, barter, "barter");
		}
	}

	private void rollChances(LootTable table, LootParams params, RandomSource random, Map<Item, Double> out, String category) {
		for (int r = 0; r < CHANCE_ROLLS; r++) {
			// An item counts once per roll however many stacks of it come out, so each value is
			// the chance per cast or barter of getting at least one; 40 hits in 400 rolls reads
			// 0.1.
			Set<Item> seen = new HashSet<>();
			for (ItemStack stack : table.getRandomItems(params, random)) {
				Item item = shuffled ? Shuffle.loot(category, stack.getItem()) : stack.getItem();
				if (item != null && seen.add(item)) out.merge(item, 1.0 / CHANCE_ROLLS, Double::sum);
			}
		}
	}

	/** First-level profession offers, keyed by what they give. Shuffled worlds learn no trades. */
	private void learnTrades(ServerLevel level) {
		if (shuffled) return;
		Registry<TradeSet> sets = level.registryAccess().lookupOrThrow(Registries.TRADE_SET);
		Registry<PoiType> pois = level.registryAccess().lookupOrThrow(Registries.POINT_OF_INTEREST_TYPE);
		for (var profession : level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION).listElements().toList()) {
			ResourceKey<TradeSet> first = profession.value().tradeSetsByLevel().get(1);
			if (first == null) continue; // no first-level offers at all
			Block jobBlock = null;
			for (Holder<PoiType> poi : pois.listElements().toList()) {
				// The job block is the first state of the first point of interest the profession
				// accepts that has any states; null when none matches.
				if (profession.value().heldJobSite().test(poi) && !poi.value().matchingStates().isEmpty()) {
					jobBlock = poi.value().matchingStates().iterator().next().getBlock();
					break;
				}
			}
			Optional<TradeSet> set = sets.getOptional(first);
			if (set.isEmpty()) continue;
			for (Holder<VillagerTrade> trade : set.get().trades()) {
				VillagerTradeAccessor accessor = (VillagerTradeAccessor) trade.value();
				Need gives = Need.of(accessor.fenviVex$gives());
				// A rough price: 6 emeralds, or 12 of any other wanted item.
				Item wants = accessor.fenviVex$wants().item().value();
				// The real offer's price is not read; these fixed counts stand in for it.
				int count = wants == Items.EMERALD ? 6 : 12;
				trades.computeIfAbsent(gives.item(), i -> new ArrayList<>())
					.add(new Trade(profession, jobBlock, Need.of(wants), count, gives));
			}
		}
	}

	/** Mobs that come with structures outside spawn overrides: mob → structure ids ({@code #} marks a
	 * structure tag). */
	private static final Map<String, String[]> STRUCTURE_MOBS = Map.ofEntries(
		Map.entry("villager", new String[]{"#village"}),
		Map.entry("iron_golem", new String[]{"#village"}),
		Map.entry("cat", new String[]{"#village"}),
		Map.entry("zombie_villager", new String[]{"#village"}),
		Map.entry("evoker", new String[]{"mansion"}),
		Map.entry("vindicator", new String[]{"mansion"}),
		Map.entry("vex", new String[]{"mansion"}),
		Map.entry("allay", new String[]{"pillager_outpost", "mansion"}),
		Map.entry("piglin_brute", new String[]{"bastion_remnant"}),
		Map.entry("elder_guardian", new String[]{"monument"}),
		Map.entry("shulker", new String[]{"end_city"}),
		Map.entry("breeze", new String[]{"trial_chambers"}),
		Map.entry("bogged", new String[]{"trial_chambers"}),
		Map.entry("warden", new String[]{"ancient_city"}),
		Map.entry("silverfish", new String[]{"stronghold"}),
		Map.entry("ender_dragon", new String[]{"stronghold"})
	);

	/** Learns where each type's natural spawn happens, across every level of the server. */
	private void learnSpawns(MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			for (Holder<Biome> biome : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
				// putIfAbsent keeps the first level listing a biome, so a biome shared by several
				// dimensions belongs to whichever level comes first.
				biomeDimension.putIfAbsent(biome, level.dimension());
				for (MobCategory category : MobCategory.values()) {
					List<Weighted<MobSpawnSettings.SpawnerData>> spawns = biome.value()
						.getAttributes().applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY)
						.getMobsToSpawn(category).unwrap();
					double total = 0;
					// Weights are summed per biome and category, so a share is relative to its own
					// category only.
					for (Weighted<MobSpawnSettings.SpawnerData> spawn : spawns) total += spawn.weight();
					for (Weighted<MobSpawnSettings.SpawnerData> spawn : spawns) {
						spawnBiomes.computeIfAbsent(spawn.value().type(), t -> new LinkedHashSet<>()).add(biome);
						// A mob keeps its largest share over all biomes and categories; an
						// all-zero category adds biomes but no share.
						if (total > 0) spawnShare.merge(spawn.value().type(), spawn.weight() / total, Math::max);
					}
				}
			}
		}
		Registry<Structure> structures = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		for (var structure : structures.listElements().toList()) {
			// A structure's dimension is that of the first of its biomes with a known dimension;
			// structures in no generated biome get none.
			for (Holder<Biome> biome : structure.value().biomes()) {
				ResourceKey<Level> dim = biomeDimension.get(biome);
				if (dim != null) {
					structureDimension.put(structure, dim);
					break;
				}
			}
			for (StructureSpawnOverride override : structure.value().spawnOverrides().values()) {
				for (Weighted<MobSpawnSettings.SpawnerData> spawn : override.spawns().unwrap()) {
					spawnStructures.computeIfAbsent(spawn.value().type(), t -> new LinkedHashSet<>()).add(structure);
				}
			}
		}
		STRUCTURE_MOBS.forEach((mob, ids) -> {
			Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.withDefaultNamespace(mob));
			if (type.isEmpty()) return;
			for (String id : ids) {
				if (id.startsWith("#")) {
					// A missing tag or structure id is passed over without error.
					structures.get(net.minecraft.tags.TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(id.substring(1))))
						.ifPresent(set -> set.forEach(s -> spawnStructures.computeIfAbsent(type.get(), t -> new LinkedHashSet<>()).add(s)));
				} else {
					structures.get(Identifier.withDefaultNamespace(id))
						.ifPresent(s -> spawnStructures.computeIfAbsent(type.get(), t -> new LinkedHashSet<>()).add(s));
				}
			}
		});
	}

	/** Mobs whose hits apply an effect: mob id → effect id. */
	private static final String[][] MOB_HITS = {
		{"cave_spider", "poison"}, {"bee", "poison"}, {"bogged", "poison"},
		{"wither_skeleton", "wither"}, {"husk", "hunger"}, {"stray", "slowness"},
		{"shulker", "levitation"}, {"warden", "darkness"}, {"elder_guardian", "mining_fatigue"},
		{"dolphin", "dolphins_grace"}, {"parched", "weakness"},
	};

	/** Hand-written tips for effects gotten some other way: effect id → tip. */
	private static final String[][] TIPS = {
		{"glowing", "Shoot a spectral arrow straight up and let it land on you"},
		{"haste", "Build a beacon (pyramid of iron/gold/emerald/diamond blocks) and pick Haste"},
		{"resistance", "Build a beacon and pick Resistance"},
		{"conduit_power", "Build a conduit (heart of the sea + nautilus shells + prismarine) underwater"},
		{"hero_of_the_village", "Win a raid: get Bad Omen, then walk into a village"},
		{"raid_omen", "Get Bad Omen (ominous bottle), then walk into a village"},
		{"trial_omen", "Get Bad Omen (ominous bottle), then walk into a trial chamber"},
		{"bad_omen", "Drink an ominous bottle (pillager captains drop them; vaults give them)"},
		{"darkness", "Get close to a sculk shrieker in the deep dark and trip it"},
		{"water_breathing", "Wear a turtle shell helmet and go underwater"},
		{"dolphins_grace", "Swim right next to a dolphin"},
		{"luck", "Only from Global Shuffler"},
		{"unluck", "Only from Global Shuffler"},
		{"health_boost", "Only from Global Shuffler"},
	};

	/** Learns every way each effect is gotten: potions, consumables, mob hits and tips. */
	private void learnEffects(ServerLevel level) {
		Registry<Potion> potions = level.registryAccess().lookupOrThrow(Registries.POTION);
		for (Holder.Reference<Potion> potion : potions.listElements().toList()) {
			Need drink = Need.potion(Items.POTION, potion);
			// Shuffled worlds map each of the potion's effect slots (at least one) through the shuffle.
			List<MobEffectInstance> potionEffects = potion.value().getEffects();
			if (shuffled) {
				// A potion with no effects still gets one shuffled slot, index 0, so it can map to
				// some effect.
				for (int i = 0; i < Math.max(1, potionEffects.size()); i++) {
					Holder<MobEffect> mapped = Shuffle.effect("drink", potion.getRegisteredName(), i);
					if (mapped != null) addEffect(mapped, new Consume(drink));
				}
			} else {
				for (MobEffectInstance effect : potionEffects) addEffect(effect.getEffect(), new Consume(drink));
			}
		}
		for (Item item : BuiltInRegistries.ITEM) {
			// Potion items are covered per potion above.
			if (Need.isPotionItem(item)) continue;
			// Shuffled worlds take food effects from the shuffle; everything else reads CONSUMABLE.
			List<ConsumeEffect> consumed;
			// Only food items take shuffled effects; other consumables keep their real effects
			// even when shuffled.
			if (shuffled && item.components().has(DataComponents.FOOD)) {
				consumed = Shuffle.foodEffects(item);
			} else {
				Consumable consumable = item.components().get(DataComponents.CONSUMABLE);
				consumed = consumable == null ? List.of() : consumable.onConsumeEffects();
			}
			for (ConsumeEffect effect : consumed) {
				if (effect instanceof ApplyStatusEffectsConsumeEffect apply) {
					for (MobEffectInstance instance : apply.effects()) {
						addEffect(instance.getEffect(), new Consume(Need.of(item)));
					}
				}
			}
		}
		for (String[] hit : MOB_HITS) {
			Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.withDefaultNamespace(hit[0]));
			if (type.isEmpty()) continue;
			Optional<Holder.Reference<MobEffect>> original = BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(hit[1]));
			if (original.isEmpty()) continue;
			Holder<MobEffect> effect = shuffled
				? Shuffle.effect("mob_" + BuiltInRegistries.ENTITY_TYPE.getKey(type.get()), original.get().getRegisteredName())
				: original.get();
			if (effect != null) addEffect(effect, new MobHit(type.get()));
		}
		for (String[] tip : TIPS) {
			BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(tip[0]))
				.ifPresent(effect -> addEffect(effect, new Tip(tip[1])));
		}
	}

	private void addEffect(Holder<MobEffect> effect, EffectSource source) {
		// Key by the registry's own holder so different holders of one effect meet.
		Holder<MobEffect> key = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.value());
		List<EffectSource> list = effects.computeIfAbsent(key, e -> new ArrayList<>());
		// Duplicate sources are dropped by record equality, so one item eaten or mob hit is listed
		// once per effect.
		if (!list.contains(source)) list.add(source);
	}

	/** Everything known about how this effect is gotten (never null). */
	public List<EffectSource> effectSources(Holder<MobEffect> effect) {
		return effects.getOrDefault(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.value()), List.of());
	}
}
