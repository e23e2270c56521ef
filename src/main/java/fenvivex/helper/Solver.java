/*
 * Estimates, in seconds, the cheapest route for a player to finish one bingo square, and returns a
 * first step to show plus the rest of the route. The constructor takes one snapshot of the
 * player's inventory, tools, armour, health and the living and loose entities in view range; every
 * later estimate reads that snapshot. square() and find() reset the work counter and go through
 * obtain(), a memoized, depth-limited recursive search. obtain() tries items lying around, block
 * and mob drops, recipes, trades, fishing and bartering, concrete powder and tool uses. Partial
 * results are joined by chain() and add() into Option values, and a branch-and-bound limit cuts
 * branches that cannot win. recount() then checks the chosen route's amounts against what is
 * carried and plans again for any shortfall.
 */
package fenvivex.helper;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import fenvivex.FenviVex;
import fenvivex.match.ActiveMatch;
import fenvivex.mixin.AbstractVillagerAccessor;
import fenvivex.square.Difficulty;
import fenvivex.square.Square;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Plans the quickest way to finish a bingo square, priced in estimated seconds: one step to
 * show the player plus the rest of the route behind it. Every sub-need is memoized.
 */
final class Solver {

    /** The cost of something that cannot be done. */
    static final double NONE = 1.0e9;
    /**
     * obtain() stops expanding a need once its depth passes this value and flags the lookup as
     * cut. Depth grows by one for each ingredient, tool, station or fuel nested under a need.
     */
    private static final int MAX_DEPTH = 10;
    /** Walking speed in blocks per second. */
    private static final double WALK = 4.3;
    /** Guessed cost of a trip through a Nether portal. */
    private static final double FAR_TRIP = 400.0;

    /** Shared preparation (a tool, a trip) that other squares can reuse once it is paid for. */
    record Setup(String key, double seconds, List<Setup> inner) {
    }

    /** One way to get something: its cost, the step to show, the rest of the route and its setups. */
    record Option(double seconds, Plan.@Nullable Step step, boolean unknown, List<Plan.Step> rest,
                  List<Setup> setup) {
        /**
         * IMPOSSIBLE costs exactly NONE, so possible() is false for it. DONE costs nothing and has
         * no step; obtain() returns it when enough of the need is already carried.
         */
        static final Option IMPOSSIBLE = new Option(NONE, null);
        static final Option DONE = new Option(0, null);

        /**
         * The shorter constructors fill in a known cost, an empty rest of the route and no setups.
         */
        Option(double seconds, Plan.@Nullable Step step) {
            this(seconds, step, false, List.of(), List.of());
        }

        Option(double seconds, Plan.@Nullable Step step, boolean unknown) {
            this(seconds, step, unknown, List.of(), List.of());
        }

        Option(double seconds, Plan.@Nullable Step step, boolean unknown, List<Plan.Step> rest) {
            this(seconds, step, unknown, rest, List.of());
        }

        /** Marks this work as a setup under the given key. */
        Option asSetup(String key) {
            // Impossible or free options are returned unchanged, so no zero-second setup is ever
            // recorded. Otherwise the setups this option already carries become the inner list of
            // the new Setup, so saved() can credit either the whole setup or only the inner pieces
            // that were paid for.
            if (!possible() || seconds <= 0) {
                return this;
            }
            return new Option(seconds, step, unknown, rest, List.of(new Setup(key, seconds, setup)));
        }

        /** Seconds saved because some of these setups were already paid for. */
        static double saved(List<Setup> setups, Set<String> paid) {
            double total = 0;
            for (Setup setup : setups) {
                // Example: a setup "item:minecraft:iron_pickaxe" worth 120 s with an inner
                // "item:minecraft:crafting_table" worth 10 s. If the pickaxe key is paid, 120 s
                // are saved; if only the table is paid, the recursion saves 10 s.
                total += paid.contains(setup.key()) ? setup.seconds() : saved(setup.inner(), paid);
            }
            return total;
        }

        /**
         * Collects the key of every setup at every nesting level into one flat set, the outer keys
         * and all inner ones alike.
         */
        static void keys(List<Setup> setups, Set<String> into) {
            for (Setup setup : setups) {
                into.add(setup.key());
                keys(setup.inner(), into);
            }
        }

        boolean possible() {
            return seconds < NONE;
        }

        /** Every step of this option, the first one included. */
        List<Plan.Step> route() {
            // With no first step there is nothing to show, so the route is empty even when rest is
            // not. The first step goes in through bare(), which is the same form addOnce() stores.
            if (step == null) {
                return List.of();
            }
            List<Plan.Step> route = new ArrayList<>(rest.size() + 1);
            route.add(step.bare());
            route.addAll(rest);
            return route;
        }

        /**
         * Keeps the step, route, unknown flag and setups and replaces only the price. Callers use
         * it to add waiting or searching time on top of a trip.
         */
        Option costing(double seconds) {
            return new Option(seconds, step, unknown, rest, setup);
        }
    }

    /** The X of a "Place your X, then ..." line, or empty. */
    private static String placed(String text) {
        // Returns group 1 of PLACE, the station name before the first comma. Any text that does
        // not match gives an empty string.
        Matcher place = PLACE.matcher(text);
        return place.matches() ? place.group(1) : "";
    }

    /**
     * Rewrites "Place your X, then do Y in it" as "Do Y in your X", for when X is already placed.
     */
    private static String used(String text) {
        // Example: "Place your Furnace, then smelt 3x Raw Iron in it (fuel: Coal)" splits into
        // "Furnace", "smelt 3x Raw Iron", " in it" and " (fuel: Coal)". The result is "Smelt 3x
        // Raw Iron in your Furnace (fuel: Coal)". Text that does not match comes back unchanged.
        Matcher place = PLACE.matcher(text);
        if (!place.matches()) return text;
        String rest = place.group(2);
        return Character.toUpperCase(rest.charAt(0)) + rest.substring(1)
                + place.group(3).replace(" it", " your " + place.group(1)) + place.group(4);
    }

    /**
     * The station name may not contain a comma. The middle group is lazy, so the first " on it" or
     * " in it" ends the action, and whatever follows (such as a fuel note) is kept as the tail.
     */
    private static final Pattern PLACE = Pattern.compile("^Place your ([^,]+), then (.*?)( on it| in it)(.*)$");

    /** A route shown to the player is never longer than this. */
    private static final int ROUTE_MAX = 24;

    /**
     * Adds a step to a route unless an equivalent is already there. Steps with the same amount
     * key are merged into one; steps that differ only in their numbers count as the same.
     */
    private static void addOnce(List<Plan.Step> route, Plan.Step step) {
        // Steps are stored bare, so every comparison below ignores whatever bare() strips. Amounts
        // that share a key are merged in place and keep the position of the earlier step. Setup
        // items keep the larger count, since one tool serves both uses: one pickaxe plus one
        // pickaxe stays one. Other items add up: 2 batches plus 3 batches become 5.
        step = step.bare();
        Plan.Amount amount = step.amount();
        if (amount != null) {
            for (int i = 0; i < route.size(); i++) {
                Plan.Amount have = route.get(i).amount();
                if (have != null && have.key().equals(amount.key())) {
                    int units = isSetupItem(amount.makes().item()) ? Math.max(have.units(), amount.units())
                            : have.units() + amount.units();
                    route.set(i, recounted(route.get(i), units));
                    return;
                }
            }
        }
        // When the route already places a station and this step would place the same one, this
        // step is rewritten to use the placed station, so the player is not told to place it
        // twice.
        String given = step.text();
        if (route.stream().anyMatch(have -> PLACE.matcher(have.text()).matches()
                && given.startsWith("Place your " + placed(have.text()) + ", then "))) {
            step = step.withText(used(given));
        }
        // Steps compare equal after place lines are turned into their "use" form and every run of
        // digits becomes "#". For example, "Craft 4x Stick" and a later "Craft 8x Stick" count as
        // the same step, and the later one is dropped rather than added.
        String key = used(step.text()).replaceAll("\\d+", "#");
        for (Plan.Step have : route) {
            if (used(have.text()).replaceAll("\\d+", "#").equals(key)) {
                return;
            }
        }
        route.add(step);
    }

    /**
     * Returns the step with its amount set to the given units. The step's text is then taken from
     * the result of withAmount, apart from the place-line check below.
     */
    private static Plan.Step recounted(Plan.Step step, int units) {
        Plan.Step again = step.withAmount(step.amount().withUnits(units));
        // A new count must not turn a line that used a placed station back into a "Place your" line
        if (!PLACE.matcher(step.text()).matches() && PLACE.matcher(again.text()).matches()) {
            again = again.withText(used(again.text()));
        }
        return again;
    }

    /** Carries the original step's explanation over to a rewritten one. */
    private static Plan.Step sameWhy(Plan.Step step, Plan.Step original) {
        if (!original.explained()) return step;
        return step.withText(step.text() + original.text().substring(original.plain().length())).explainedCopy();
    }

    /** Joins the routes of several options and a final step into one option. */
    private static Option chain(double seconds, @Nullable String why, Plan.@Nullable Step last, Option... parts) {
        List<Plan.Step> route = new ArrayList<>();
        List<Setup> setup = new ArrayList<>();
        Set<String> setupKeys = new HashSet<>();
        for (Option part : parts) {
            for (Setup one : part.setup()) {
                if (setupKeys.add(one.key())) {
                    setup.add(one);
                }
            }
        }
        Plan.Step first = null;
        for (Option part : parts) {
            if (part.step() != null) {
                if (first == null) {
                    first = part.step();
                }
                for (Plan.Step step : part.route()) {
                    addOnce(route, step);
                }
            }
        }
        if (last != null) {
            if (first == null) {
                first = last;
            }
            addOnce(route, last);
        }
        if (first == null) {
            return new Option(seconds, null, false, List.of(), List.copyOf(setup));
        }
        // Merging may have raised the count of the first route entry, for example "Mine Oak Log"
        // for 3 joined by a later need for 2 more. The shown step is then rebuilt with the merged
        // text and amount but keeps the first part's targets, arrow, dimension and readiness.
        if (route.getFirst().amount() != null && first.amount() != null
                && route.getFirst().amount().units() != first.amount().units()) {
            first = sameWhy(new Plan.Step(route.getFirst().text(), first.blocks(), first.entities(),
                    first.arrow(), first.dimension(), first.ready(), false, route.getFirst().amount()), first);
        }
        // The reason is attached only when the shown step is not the final step itself: the final
        // step is the goal, while an earlier step needs to say what it is for.
        if (why != null && first != last) {
            first = first.explain(why);
        }
        // The first route entry is the bare form of the shown step, so rest starts after it. Rest
        // is capped so that the whole route holds at most ROUTE_MAX steps.
        List<Plan.Step> rest = route.size() <= 1 ? List.of()
                : List.copyOf(route.subList(1, Math.min(route.size(), ROUTE_MAX)));
        return new Option(seconds, first, false, rest, List.copyOf(setup));
    }

    private final ServerLevel level;
    private final ServerPlayer player;
    private final Knowledge knowledge;
    private final WorldIndex.Snapshot world;
    /**
     * Taken once, at construction. Every travel() estimate and the entity range check measure from
     * this point.
     */
    private final Vec3 feet;

    /** What the player is carrying, by need. */
    private final Map<Need, Integer> inventory = new HashMap<>();
    /**
     * Raw item counts, regardless of components. Tool, station, armour and spawn-egg checks read
     * this map.
     */
    private final Map<Item, Integer> itemCounts = new IdentityHashMap<>();
    /**
     * Only stacks with a TOOL component. breakSeconds(), hasSilkTouch() and bestHeld() read this
     * list.
     */
    private final List<ItemStack> tools = new ArrayList<>();
    /**
     * Living entities in range, grouped by type and sorted nearest first by the constructor, so
     * getFirst() is the closest one.
     */
    private final Map<EntityType<?>, List<LivingEntity>> mobs = new IdentityHashMap<>();
    /**
     * Item entities, item frames and armour stands in range, nearest first. lying() reads them in
     * that order.
     */
    private final List<Entity> loose = new ArrayList<>();
    /**
     * Every AbstractVillager in range, nearest first. They are also listed under their type in
     * mobs.
     */
    private final List<AbstractVillager> merchants = new ArrayList<>();

    /**
     * Keyed by the need's string form plus "x" plus the shortfall, so the same need with a
     * different shortfall is a separate entry.
     */
    private final Map<String, Option> memo = new HashMap<>();
    /** Needs currently being expanded, to stop recipe cycles. */
    private final Set<Need> visiting = new HashSet<>();
    /** The chain being expanded right now, so a cutoff can be traced. */
    private final ArrayDeque<Item> path = new ArrayDeque<>();
    /** Receives a line whenever a lookup is cut off by depth or by a loop. */
    static @Nullable Consumer<String> DEBUG;

    /** Set when a lookup was cut off, so its result is not memoized as a full answer. */
    private boolean cut;

    /** The most the part of the tree currently being expanded is worth. */
    private double limit = Double.MAX_VALUE;
    /** Set when a branch was skipped only because it cost more than the limit. */
    private boolean pruned;
    /** The limit a memoized result was found under, when pruning may have hidden a better one. */
    private final Map<String, Double> memoLimit = new HashMap<>();

    /** Lookups done for the current square; past MAX_WORK the search gives up. */
    private int work;
    /**
     * When exceeded, obtain() returns IMPOSSIBLE and marks the lookup as cut, so the partial
     * result is not memoized.
     */
    private static final int MAX_WORK = 6_000;

    /**
     * Best attack value among carried stacks, with 1 as the bare-hand floor. fight() divides a
     * mob's health by it.
     */
    private final double weaponDamage;
    private final int armor;
    /**
     * Weak means armour below 10 or health below 8. At night this slows travel() by a quarter.
     */
    private final boolean weak;
    private final boolean night;
    /**
     * Whether any carried stack has the FOOD component. Without food, fight() raises the risk
     * factor by 30%.
     */
    private final boolean hasFood;

    /** Max health and attack damage per entity type, cached. */
    private static final Map<EntityType<?>, float[]> STATS = new IdentityHashMap<>();

    /**
     * Reads the inventory and the world once. Nothing here changes later except through recount(),
     * which swaps the inventory map temporarily and restores it.
     */
    Solver(ServerLevel level, ServerPlayer player, Knowledge knowledge, WorldIndex.Snapshot world) {
        this.level = level;
        this.player = player;
        this.knowledge = knowledge;
        this.world = world;
        this.feet = player.position();

        Inventory inv = player.getInventory();
        double weapon = 1;
        boolean food = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            add(stack);
            if (stack.has(DataComponents.TOOL)) {
                tools.add(stack);
            }
            // Each stack counts as 1 plus its attack-damage modifiers. For example, a stack with a
            // +6 modifier gives 7; the maximum over all slots is kept.
            weapon = Math.max(weapon, 1 + attackDamage(stack));
            food |= stack.has(DataComponents.FOOD);
        }
        this.weaponDamage = weapon;
        this.armor = player.getArmorValue();
        this.hasFood = food;
        // For example, 12 armour with 6 health counts as weak, as does 8 armour at full health.
        this.weak = armor < 10 || player.getHealth() < 8;

        // Night is only tracked in the Overworld; in other dimensions it stays false and removes
        // the night penalty and the night wait for monsters.
        this.night = level.dimension().equals(Level.OVERWORLD) && level.isDarkOutside();

        // View distance in chunks times 16, plus one chunk of margin. A view distance of 10 gives
        // a radius of 176 blocks, compared against squared distances below.
        double range = level.getServer().getPlayerList().getViewDistance() * 16.0 + 16;
        for (Entity entity : level.getAllEntities()) {
            if (entity == player || !entity.isAlive() || entity.distanceToSqr(feet) > range * range) {
                continue;
            }
            // Item entities, item frames and armour stands go to loose; living entities go to
            // mobs. Any other entity type is ignored.
            if (entity instanceof ItemEntity || entity instanceof ItemFrame || entity instanceof ArmorStand) {
                loose.add(entity);
            } else if (entity instanceof LivingEntity living) {
                mobs.computeIfAbsent(entity.getType(), t -> new ArrayList<>()).add(living);
                if (entity instanceof AbstractVillager merchant) {
                    merchants.add(merchant);
                }
            }
        }
        // Sorting each list nearest first lets reach(), lying() and fromTrades() treat the first
        // element as the closest target.
        Comparator<Entity> nearest = Comparator.comparingDouble(e -> e.distanceToSqr(feet));
        mobs.values().forEach(list -> list.sort(nearest));
        loose.sort(nearest);
        merchants.sort(nearest);
    }

    /**
     * Potion stacks that carry a potion are also counted under the plain item's need, so a recipe
     * slot asking for the bare item type sees them as well.
     */
    private void add(ItemStack stack) {
        inventory.merge(Need.of(stack), stack.getCount(), Integer::sum);
        if (Need.isPotionItem(stack.getItem()) && Need.of(stack).potion() != null) {
            inventory.merge(Need.of(stack.getItem()), stack.getCount(), Integer::sum);
        }
        itemCounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    private int have(Need need) {
        return inventory.getOrDefault(need, 0);
    }

    /**
     * Sums every ATTACK_DAMAGE modifier on the stack, whatever its operation or slot. A stack with
     * no modifiers gives 0.
     */
    private static double attackDamage(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        double damage = 0;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)) {
                damage += entry.modifier().amount();
            }
        }
        return damage;
    }

    /** A step for when nothing was found, priced well above the square's difficulty. */
    private static Option unknown(double fallback, String text) {
        return new Option(Math.max(fallback * 3, 600), Plan.Step.say(text), true);
    }

    /**
     * The best line for a square. Any failure falls back to a general hint.
     */
    Option square(ActiveMatch match, int cell) {
        Square square = match.square(cell);
        double fallback = Difficulty.of(match.difficulty(cell)).minutes * 60;
        try {
            work = 0;
            Option option = switch (square.kind()) {
                case ITEM -> switch (match.mode(cell)) {
                    case OBTAIN -> obtain(Need.of(square.item()), 1, 0);
                    case MINE -> block(square, true);
                    case TOUCH -> block(square, false);
                };
                case POTION -> potion(square);
                case MOB -> mob(square, fallback);
                case BIOME -> biome(square, fallback);
                case EFFECT -> effect(square.effect(), fallback);
            };
            if (!option.possible()) {
                return unknown(fallback, explore(square, match.mode(cell)));
            }
            return recount(option);
        } catch (Throwable e) {
            FenviVex.LOGGER.debug("Helper: couldn't plan {}", square.id(), e);
            return unknown(fallback, explore(square, match.mode(cell)));
        }
    }

    /**
     * Tries every registered potion whose name matches the square's potion name and keeps the
     * cheapest way to obtain one bottle of it.
     */
    private Option potion(Square square) {
        Option best = Option.IMPOSSIBLE;
        for (var potion : level.registryAccess().lookupOrThrow(Registries.POTION).listElements().toList()) {
            if (potion.value().name().equals(square.potionName())) {
                best = min(best, obtain(Need.potion(square.item(), potion), 1, 0));
            }
        }
        return best;
    }

    /**
     * Estimates three ways to break or touch a block: go to the nearest known one, first get a
     * faster tool for it, or obtain the block's item and place it. If none works it falls back to
     * a structure, and then to a biome.
     */
    private Option block(Square square, boolean mine) {
        Block block = BuiltInRegistries.BLOCK.getValue(square.id());
        BlockState state = block.defaultBlockState();
        String name = block.getName().getString();
        // Touching costs a flat 1 s. A block with negative hardness makes breakSeconds() return
        // NONE, which the next check rejects.
        double finish = mine ? breakSeconds(state) : 1.0;
        // An unbreakable block can't be mined at all.
        if (finish >= NONE) {
            return Option.IMPOSSIBLE;
        }
        Option best = Option.IMPOSSIBLE;

        List<BlockPos> found = world.nearest(block);
        if (!found.isEmpty()) {
            // Breaking time is capped at 120 s. For example, a block 43 blocks away that takes 7.5
            // s to break costs 10 + 7.5 = 17.5 s.
            double cost = travel(found.getFirst()) + Math.min(finish, 120);
            Plan.Step step = Plan.Step.blocks(
                    (mine ? "Break the " : "Touch the ") + name + (mine ? "" : " (stand on it or walk into it)"),
                    found);
            best = new Option(cost, step);

            // Slow to break with what is carried: a better tool may pay for itself
            if (mine && finish > 30) {
                Option tool = Option.IMPOSSIBLE;
                // When the knowledge lists no tools for the block, pickaxes are assumed.
                // cheapest() keeps only the two lowest tiers.
                for (Item item : cheapest(knowledge.toolsFor(state).isEmpty() ? pickaxes() : knowledge.toolsFor(state))) {
                    tool = min(tool, obtain(Need.of(item), 1, 1));
                }
                if (tool.possible() && tool.seconds() + 5 < finish) {
                    best = chain(travel(found.getFirst()) + tool.seconds() + 5,
                            "to break " + name + " fast", step, tool);
                }
            }
        }

        Item item = block.asItem();
        if (item != Items.AIR) {
            Option get = obtain(Need.of(item), 1, 0);
            if (get.possible()) {
                // Placing costs 3 s on top of obtaining the item. When mining, the capped breaking
                // time is added as well.
                double place = get.seconds() + 3 + (mine ? Math.min(finish, 120) : 0);
                // A block with a collision shape can be stood on; one without, such as a plant,
                // has to be walked into.
                boolean solid = !state.getCollisionShape(level, BlockPos.ZERO).isEmpty();
                String then = mine ? " and break it" : (solid ? " and stand on it" : " and walk into its space");
                best = min(best, chain(place, null,
                        Plan.Step.say("Place your " + name + then).withReady(), get));
            }
        }
        if (!best.possible()) {
            // Structure and biome trips are only tried when neither a known block nor placing
            // one's own could be planned.
            best = blockStructure(square.id().getPath(), name, mine);
        }
        if (!best.possible()) {
            best = blockBiome(block, (mine ? "break " : "touch ") + name);
        }
        return best;
    }

    /** Biomes where a block generates; an id ending in "_" matches by prefix. */
    private static final String[][] BLOCK_BIOMES = {
            {"emerald_ore", "windswept_hills windswept_gravelly_hills windswept_forest meadow grove snowy_slopes jagged_peaks frozen_peaks stony_peaks cherry_grove"},
            {"deepslate_emerald_ore", "windswept_hills windswept_gravelly_hills windswept_forest meadow grove snowy_slopes jagged_peaks frozen_peaks stony_peaks cherry_grove"},
            {"infested_", "windswept_hills windswept_gravelly_hills windswept_forest meadow grove snowy_slopes jagged_peaks frozen_peaks stony_peaks cherry_grove"},
            {"mycelium", "mushroom_fields"},
            {"mushroom_stem", "mushroom_fields dark_forest"}, {"red_mushroom_block", "mushroom_fields dark_forest"},
            {"brown_mushroom_block", "mushroom_fields dark_forest"},
            {"podzol", "old_growth_pine_taiga old_growth_spruce_taiga bamboo_jungle jungle"},
            {"red_sand", "badlands eroded_badlands wooded_badlands"},
            {"terracotta", "badlands eroded_badlands wooded_badlands"},
            {"orange_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"yellow_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"brown_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"red_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"white_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"light_gray_terracotta", "badlands eroded_badlands wooded_badlands"},
            {"cactus", "desert badlands eroded_badlands"},
            {"cactus_flower", "desert badlands"},
            {"packed_ice", "ice_spikes frozen_ocean deep_frozen_ocean"},
            {"blue_ice", "frozen_ocean deep_frozen_ocean ice_spikes"},
            {"ice", "frozen_river frozen_ocean ice_spikes snowy_plains"},
            {"powder_snow", "snowy_slopes grove"},
            {"snow_block", "snowy_slopes grove jagged_peaks"},
            {"mud", "mangrove_swamp"},
            {"mangrove_", "mangrove_swamp"},
            {"muddy_mangrove_roots", "mangrove_swamp"},
            {"cherry_", "cherry_grove"}, {"pink_petals", "cherry_grove"},
            {"pale_", "pale_garden"}, {"creaking_heart", "pale_garden"},
            {"open_eyeblossom", "pale_garden"}, {"closed_eyeblossom", "pale_garden"},
            {"bamboo", "bamboo_jungle jungle"},
            {"jungle_", "jungle bamboo_jungle sparse_jungle"},
            {"cocoa", "jungle bamboo_jungle"},
            {"melon", "jungle sparse_jungle"},
            {"acacia_", "savanna savanna_plateau windswept_savanna"},
            {"dark_oak_", "dark_forest"},
            {"spruce_", "taiga snowy_taiga old_growth_pine_taiga old_growth_spruce_taiga grove"},
            {"birch_", "birch_forest old_growth_birch_forest forest"},
            {"sweet_berry_bush", "taiga snowy_taiga old_growth_pine_taiga"},
            {"sunflower", "sunflower_plains"},
            {"lily_pad", "swamp mangrove_swamp"},
            {"blue_orchid", "swamp"},
            {"sculk", "deep_dark"}, {"sculk_", "deep_dark"},
            {"pointed_dripstone", "dripstone_caves"}, {"dripstone_block", "dripstone_caves"},
            {"moss_block", "lush_caves"}, {"moss_carpet", "lush_caves"},
            {"azalea", "lush_caves"}, {"flowering_azalea", "lush_caves"},
            {"spore_blossom", "lush_caves"},
            {"glow_lichen", "dripstone_caves lush_caves"},
            {"big_dripleaf", "lush_caves"}, {"small_dripleaf", "lush_caves"},
            {"sea_pickle", "warm_ocean"}, {"tube_coral", "warm_ocean"}, {"brain_coral", "warm_ocean"},
            {"bubble_coral", "warm_ocean"}, {"fire_coral", "warm_ocean"}, {"horn_coral", "warm_ocean"},
            {"kelp", "ocean deep_ocean cold_ocean lukewarm_ocean"},
            {"seagrass", "ocean warm_ocean lukewarm_ocean"},
            {"crimson_", "crimson_forest"}, {"shroomlight", "crimson_forest warped_forest"},
            {"weeping_vines", "crimson_forest"},
            {"warped_", "warped_forest"}, {"twisting_vines", "warped_forest"},
            {"soul_sand", "soul_sand_valley"}, {"soul_soil", "soul_sand_valley"},
            {"basalt", "basalt_deltas"}, {"blackstone", "basalt_deltas"},
            {"chorus_", "end_highlands"},
            {"end_stone", "the_end end_highlands end_midlands"},
            {"netherrack", "nether_wastes crimson_forest warped_forest soul_sand_valley"},
            {"nether_quartz_ore", "nether_wastes crimson_forest warped_forest soul_sand_valley basalt_deltas"},
            {"nether_gold_ore", "nether_wastes crimson_forest warped_forest soul_sand_valley basalt_deltas"},
            {"glowstone", "nether_wastes crimson_forest warped_forest soul_sand_valley basalt_deltas"},
            {"magma_block", "basalt_deltas nether_wastes crimson_forest warped_forest soul_sand_valley"},
            {"ancient_debris", "nether_wastes crimson_forest warped_forest soul_sand_valley basalt_deltas"},
            {"nether_sprouts", "warped_forest"},
            {"bone_block", "soul_sand_valley"},
    };

    /** The dimension a biome is found in: the known answer if there is one, else from its tags. */
    private ResourceKey<Level> dimensionOf(Holder<Biome> biome) {
        // An answer recorded in the knowledge wins over the tags. A biome with neither the Nether
        // nor the End tag counts as Overworld.
        ResourceKey<Level> dim = knowledge.biomeDimension.get(biome);
        if (dim != null) {
            return dim;
        }
        if (biome.is(BiomeTags.IS_NETHER)) {
            return Level.NETHER;
        }
        if (biome.is(BiomeTags.IS_END)) {
            return Level.END;
        }
        return Level.OVERWORLD;
    }

    /**
     * Returns the biomes from the first matching BLOCK_BIOMES row. A row id ending in "_" matches
     * as a prefix, so "cherry_" matches "cherry_log"; other ids must match exactly. Biome ids
     * missing from the registry are skipped, and a block with no row gives an empty set.
     */
    private Set<Holder<Biome>> biomesFor(Block block) {
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        Set<Holder<Biome>> set = new HashSet<>();
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (String[] row : BLOCK_BIOMES) {
            boolean match = row[0].endsWith("_") ? path.startsWith(row[0]) : path.equals(row[0]);
            if (!match) {
                continue;
            }
            for (String id : row[1].split(" ")) {
                biomes.get(Identifier.withDefaultNamespace(id)).ifPresent(set::add);
            }
            // Only the first matching row is used, so rows are checked in the order they are
            // listed.
            break;
        }
        return set;
    }

    /**
     * The dimension is taken from whichever biome the set returns first, so each row must list
     * biomes of a single dimension. The trip gets 45 s added for finding the block once there.
     */
    private Option blockBiome(Block block, String what) {
        Set<Holder<Biome>> biomes = biomesFor(block);
        if (biomes.isEmpty()) {
            return Option.IMPOSSIBLE;
        }
        ResourceKey<Level> dim = dimensionOf(biomes.iterator().next());
        Locator.Found found = Locator.biome(level.getServer(), dim, biomes, posIn(dim));
        // When the search has a position, the label names the biome actually found there;
        // otherwise it names the first biome of the set.
        Option trip = goTo(dim, found, "Go to the "
                + (found == null || found.pos() == null ? biomeName(biomes.iterator().next())
                        : biomeAt(dim, found.pos())) + " to " + what);
        return trip.possible() ? trip.costing(trip.seconds() + 45) : Option.IMPOSSIBLE;
    }

    /**
     * getNoiseBiome takes quarter-block coordinates, hence the shift by 2; block x 100 becomes 25.
     * A dimension that is not loaded, or any failure in the lookup, gives the word "biome".
     */
    private String biomeAt(ResourceKey<Level> dim, BlockPos pos) {
        ServerLevel there = level.getServer().getLevel(dim);
        if (there == null) {
            return "biome";
        }
        try {
            return biomeName(there.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2));
        } catch (Throwable e) {
            return "biome";
        }
    }

    /** Structures a block can be found in. */
    private static final Map<String, String[]> BLOCK_STRUCTURES = Map.ofEntries(
            Map.entry("reinforced_deepslate", new String[]{"ancient_city"}),
            Map.entry("end_portal_frame", new String[]{"stronghold"}),
            Map.entry("spawner", new String[]{"mineshaft", "fortress"}),
            Map.entry("trial_spawner", new String[]{"trial_chambers"}),
            Map.entry("vault", new String[]{"trial_chambers"}),
            Map.entry("suspicious_sand", new String[]{"desert_pyramid", "ocean_ruin_warm"}),
            Map.entry("suspicious_gravel", new String[]{"trail_ruins", "ocean_ruin_cold"}),
            Map.entry("sculk_shrieker", new String[]{"ancient_city"}),
            Map.entry("sculk_catalyst", new String[]{"ancient_city"}),
            Map.entry("nether_bricks", new String[]{"fortress"}),
            Map.entry("nether_brick_fence", new String[]{"fortress"}),
            Map.entry("nether_brick_stairs", new String[]{"fortress"}),
            Map.entry("nether_wart", new String[]{"fortress", "bastion_remnant"}),
            Map.entry("gilded_blackstone", new String[]{"bastion_remnant"}),
            Map.entry("polished_blackstone_bricks", new String[]{"bastion_remnant"}),
            Map.entry("purpur_block", new String[]{"end_city"}),
            Map.entry("purpur_pillar", new String[]{"end_city"}),
            Map.entry("end_rod", new String[]{"end_city"}),
            Map.entry("crying_obsidian", new String[]{"ruined_portal", "bastion_remnant"}));

    /**
     * Bedrock is answered before the table lookup with a fixed 240 s dig. An id starting with
     * "infested_" is looked up under the "end_portal_frame" entry. The trip gets 60 s added for
     * finding the block inside the structure.
     */
    private Option blockStructure(String id, String name, boolean mine) {
        String[] ids = BLOCK_STRUCTURES.get(id.startsWith("infested_") ? "end_portal_frame" : id);
        if (id.equals("bedrock")) {
            return new Option(240, Plan.Step.say("Dig straight down to the bottom of the world"
                    + " (bedrock starts at Y -60)"));
        }
        if (ids == null) {
            return Option.IMPOSSIBLE;
        }
        Set<Holder<Structure>> set = new HashSet<>();
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String structure : ids) {
            registry.get(Identifier.withDefaultNamespace(structure)).ifPresent(set::add);
        }
        if (set.isEmpty()) {
            return Option.IMPOSSIBLE;
        }
        // The dimension comes from the first structure in the set, with the Overworld when the
        // knowledge has none. All structures in a row are then searched in that one dimension.
        ResourceKey<Level> dim = knowledge.structureDimension.getOrDefault(set.iterator().next(), Level.OVERWORLD);
        Locator.Found found = Locator.structure(level.getServer(), dim, set, posIn(dim));
        Option trip = goTo(dim, found, "Go to " + structureName(set.iterator().next()) + " to "
                + (mine ? "break" : "touch") + " " + name);
        return trip.possible() ? trip.costing(trip.seconds() + 60) : Option.IMPOSSIBLE;
    }

    /** Tool tiers, weakest first. */
    private static final List<String> TIERS = List.of(
            "wooden_", "stone_", "copper_", "iron_", "golden_", "diamond_", "netherite_");

    /** Seconds to find a mob once at a structure it spawns in. */
    private static final double STRUCTURE_WAIT = 30;

    /** When set, a dimension with no known way there is still priced with a typical cost. */
    private boolean estimating;

    /** Typical seconds to reach a dimension when no way there is known. */
    private static final double TYPICAL_NETHER = 15 * 60;
    private static final double TYPICAL_END = 50 * 60;

    /** How many kinds of an ingredient are tried first. */
    private static final int ALTERNATIVES = 2;
    /**
     * First words of every block id in the world index, filled lazily by likely(). rankOf() reads
     * it, so ranking needs likely() to have run at least once.
     */
    private @Nullable Set<String> worldWords;

    /**
     * Lists of at most two tools are returned as they are. Longer lists are sorted stably by tier,
     * and only the two weakest are kept; the pickaxe list, for example, gives wooden and stone.
     */
    private static List<Item> cheapest(List<Item> tools) {
        if (tools.size() <= 2) {
            return tools;
        }
        List<Item> sorted = new ArrayList<>(tools);
        sorted.sort(Comparator.comparingInt(item -> {
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            for (int i = 0; i < TIERS.size(); i++) {
                if (path.startsWith(TIERS.get(i))) {
                    return i;
                }
            }
            return TIERS.size();
        }));
        return sorted.subList(0, 2);
    }

    private static List<Item> pickaxes() {
        return List.of(Items.WOODEN_PICKAXE, Items.STONE_PICKAXE, Items.COPPER_PICKAXE, Items.IRON_PICKAXE,
                Items.GOLDEN_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE);
    }

    /**
     * A charged creeper outside a thunderstorm has no planned route, only a text step priced at
     * the square's difficulty. Otherwise the cheapest of hunting, a carried spawn egg (5 s plus
     * the fight) and building the mob wins.
     */
    private Option mob(Square square, double fallback) {
        EntityType<?> type = square.entityType();
        if (square.charged() && !level.isThundering()) {
            return new Option(fallback, Plan.Step.say(
                    "Wait for a thunderstorm, then lure a creeper near where lightning strikes"
                            + " (or use a Channeling trident)"));
        }
        Option kill = reach(type, "Kill", 1, "");
        Item egg = SpawnEggItem.byId(type).map(Holder::value).orElse(null);
        if (egg != null && itemCounts.getOrDefault(egg, 0) > 0) {
            Plan.Step step = Plan.Step.say("Use your " + new ItemStack(egg).getHoverName().getString()
                    + ", then kill it").withReady();
            kill = min(kill, new Option(5 + fight(type), step));
        }
        kill = min(kill, build(type));
        return kill;
    }

    /** Snow golems, iron golems and the Wither can be built from parts. */
    private Option build(EntityType<?> type) {
        List<Need> parts;
        String how;
        if (type == EntityTypes.SNOW_GOLEM) {
            parts = List.of(Need.of(Items.SNOW_BLOCK), Need.of(Items.SNOW_BLOCK), Need.of(Items.CARVED_PUMPKIN));
            how = "Stack 2 snow blocks with a carved pumpkin on top";
        } else if (type == EntityTypes.IRON_GOLEM) {
            parts = List.of(Need.of(Items.IRON_BLOCK), Need.of(Items.IRON_BLOCK), Need.of(Items.IRON_BLOCK),
                    Need.of(Items.IRON_BLOCK), Need.of(Items.CARVED_PUMPKIN));
            how = "Build a T of 4 iron blocks with a carved pumpkin on top";
        } else if (type == EntityTypes.WITHER) {
            parts = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                parts.add(Need.of(Items.SOUL_SAND));
            }
            for (int i = 0; i < 3; i++) {
                parts.add(Need.of(Items.WITHER_SKELETON_SKULL));
            }
            how = "Build a T of 4 soul sand with 3 wither skeleton skulls on top, then fight it";
        } else {
            return Option.IMPOSSIBLE;
        }
        return gather(parts, Plan.Step.say(how), 10 + fight(type), 1);
    }

    /** Find a creature and do something to it `times` times. */
    private Option reach(EntityType<?> type, String verb, int times, String suffix) {
        return reach(type, verb, times, suffix, null);
    }

    /** Uses a loaded one when there is one, otherwise travels to where they spawn. */
    private Option reach(EntityType<?> type, String verb, int times, String suffix, Plan.@Nullable Amount amount) {
        String name = type.getDescription().getString();
        List<LivingEntity> loaded = mobs.getOrDefault(type, List.of());
        double fight = verb.equals("Kill") ? fight(type) : 5.0;
        String text = verb + " " + (times > 1 ? times + " " + plural(name) : "the " + name) + suffix;
        if (!loaded.isEmpty()) {
            double cost = travel(loaded.getFirst().blockPosition()) + times * fight + (times - 1) * 8;
            Plan.Step step = Plan.Step.entities(text, loaded.stream().map(Entity::getId).toList());
            // Rebuilt only to add the arrow, the dimension and the amount, so chain() and count()
            // can merge and recount kill steps.
            return new Option(cost, new Plan.Step(step.text(), step.blocks(), step.entities(),
                    loaded.getFirst().blockPosition(), level.dimension(), false, false, amount));
        }
        // With no loaded one, where() picks a structure or biome. Each kill then also pays that
        // place's find time and 15 s on top of the fight.
        Where where = where(type);
        if (where == null) {
            return Option.IMPOSSIBLE;
        }
        // Overworld monsters spawning anywhere means waiting for night
        double nightWait = type.getCategory() == MobCategory.MONSTER && where.dimension == Level.OVERWORLD
                && !this.night && where.anywhere ? 120 : 0;
        Option trip = goTo(where.dimension, where.found, "Find " + withArticle(name) + " (" + where.label + ")");
        if (!trip.possible()) {
            return Option.IMPOSSIBLE;
        }
        return chain(trip.seconds() + nightWait + where.findSeconds * times + times * (fight + 15), null,
                Plan.Step.say(text).withAmount(amount), trip);
    }

    /**
     * anywhere is true when the mob spawns in more than six biomes of a dimension; findSeconds is
     * the wait to meet one once there.
     */
    private record Where(ResourceKey<Level> dimension, Locator.@Nullable Found found, String label,
                         boolean anywhere, double findSeconds) {
    }

    /** Seconds to wait for one to spawn, from its share of the spawns. */
    private double spawnWait(EntityType<?> type) {
        // A mob with no known share is assumed at 0.2, giving 50 s. A share of 0.01 gives 1000 s;
        // the floor of 0.005 would give 2000 s, which the 1800 s cap cuts back.
        double share = knowledge.spawnShare.getOrDefault(type, 0.2);
        return Math.min(1800, 10 / Math.max(share, 0.005));
    }

    /**
     * Builds one candidate per dimension for structures and one per dimension for biomes, each
     * located from the player's position translated into that dimension, and keeps the one
     * better() prefers. Structures with no known dimension are skipped.
     */
    private @Nullable Where where(EntityType<?> type) {
        Where best = null;
        Set<Holder<Structure>> structures = knowledge.spawnStructures.getOrDefault(type, Set.of());
        Map<ResourceKey<Level>, Set<Holder<Structure>>> byDim = new LinkedHashMap<>();
        for (Holder<Structure> structure : structures) {
            ResourceKey<Level> dim = knowledge.structureDimension.get(structure);
            if (dim != null) {
                byDim.computeIfAbsent(dim, d -> new HashSet<>()).add(structure);
            }
        }
        for (var entry : byDim.entrySet()) {
            Locator.Found found = Locator.structure(level.getServer(), entry.getKey(), entry.getValue(), posIn(entry.getKey()));
            String label = "in " + structureName(entry.getValue().iterator().next());
            best = better(best, new Where(entry.getKey(), found, label, false, STRUCTURE_WAIT));
        }
        Set<Holder<Biome>> biomes = knowledge.spawnBiomes.getOrDefault(type, Set.of());
        Map<ResourceKey<Level>, Set<Holder<Biome>>> biomesByDim = new LinkedHashMap<>();
        for (Holder<Biome> biome : biomes) {
            ResourceKey<Level> dim = dimensionOf(biome);
            if (dim != null) {
                biomesByDim.computeIfAbsent(dim, d -> new HashSet<>()).add(biome);
            }
        }
        for (var entry : biomesByDim.entrySet()) {
            Locator.Found found = Locator.biome(level.getServer(), entry.getKey(), entry.getValue(), posIn(entry.getKey()));
            // Spawning in more than six biomes counts as spawning anywhere, which reach() uses to
            // decide on a night wait and the label uses to say "most ... biomes".
            boolean many = entry.getValue().size() > 6;
            double wait = spawnWait(type);
            String when = type.getCategory() == MobCategory.MONSTER && entry.getKey() == Level.OVERWORLD ? " at night" : "";
            // A wait of 300 s or more, which is a spawn share of about 0.033 or less, is labelled
            // rare.
            String rare = wait >= 300 ? "rare: " : "";
            String label = rare + "they spawn" + when + " in "
                    + (many ? "most " + dimensionName(entry.getKey()) + " biomes"
                            : biomeName(entry.getValue().iterator().next()));
            best = better(best, new Where(entry.getKey(), found, label, many, wait));
        }
        return best;
    }

    /**
     * The candidate must be strictly cheaper to replace the current choice, so on a tie the
     * earlier one stays.
     */
    private @Nullable Where better(@Nullable Where current, Where candidate) {
        if (current == null) {
            return candidate;
        }
        return tripGuess(candidate) + candidate.findSeconds() < tripGuess(current) + current.findSeconds()
                ? candidate : current;
    }

    /** A rough trip cost, only for comparing places against each other. */
    private double tripGuess(Where where) {
        double portal = where.dimension == level.dimension() ? 0
                : where.dimension == Level.END ? 1500 : FAR_TRIP;
        if (where.found == null) {
            return portal + 200;
        }
        if (where.found.pos() == null) {
            return NONE;
        }
        BlockPos here = posIn(where.dimension);
        return portal + Math.sqrt(here.distSqr(where.found.pos())) / WALK;
    }

    /** The player's position translated into another dimension. */
    private BlockPos posIn(ResourceKey<Level> dimension) {
        BlockPos pos = player.blockPosition();
        ResourceKey<Level> here = level.dimension();
        if (here.equals(dimension)) {
            return pos;
        }
        if (dimension.equals(Level.NETHER)) {
            return new BlockPos(pos.getX() / 8, 64, pos.getZ() / 8);
        }
        if (here.equals(Level.NETHER)) {
            return new BlockPos(pos.getX() * 8, 64, pos.getZ() * 8);
        }
        return new BlockPos(0, 64, 0);
    }

    /** Travel to a found place, through a portal if it is in another dimension. */
    private Option goTo(ResourceKey<Level> dimension, Locator.@Nullable Found found, String text) {
        if (found != null && found.pos() == null) {
            return Option.IMPOSSIBLE;
        }
        if (!dimension.equals(level.dimension())) {
            Option portal = toDimension(dimension);
            if (!portal.possible()) {
                return Option.IMPOSSIBLE;
            }
            double there = found == null ? 200
                    : Math.sqrt(posIn(dimension).distSqr(found.pos())) / WALK;
            return chain(portal.seconds() + there, null, Plan.Step.say(text), portal);
        }
        if (found == null) {
            return new Option(600, Plan.Step.say(text + " (finding it...)"), true);
        }
        BlockPos to = found.pos();
        // The setup key names the dimension and the 64-block cell of the target, so trips to
        // places in the same cell share one setup. A target at x 130, z -10 falls in cell 2,-1.
        return new Option(travel(to), Plan.Step.arrow(text, to, dimension))
                .asSetup("go:" + dimension.identifier() + ":" + (to.getX() >> 6) + "," + (to.getZ() >> 6));
    }

    /**
     * Turns on typical-cost pricing for dimensions with no known way; it stays on until turned
     * off.
     */
    void estimating(boolean on) {
        estimating = on;
    }

    /**
     * The setup key depends only on the dimension, so every square that needs the Nether shares
     * one payment for getting there.
     */
    private Option toDimension(ResourceKey<Level> dimension) {
        Option way = toDimensionWay(dimension);
        if (!way.possible() && estimating) {
            boolean end = dimension == Level.END;
            way = new Option(end ? TYPICAL_END : TYPICAL_NETHER, Plan.Step.say(end
                    ? "Get to the End" : "Get to the Nether"));
        }
        return way.asSetup("dim:" + dimension.identifier());
    }

    /**
     * End trips need 12 Eyes of Ender, a located stronghold and about 120 s to fill the portal.
     * Leaving the End is a fixed 600 s. Nether and Overworld trips use the nearest known portal
     * block with 10 s to step through, or else build a portal.
     */
    private Option toDimensionWay(ResourceKey<Level> dimension) {
        ResourceKey<Level> here = level.dimension();
        if (dimension.equals(Level.END) || here.equals(Level.END)) {
            if (here.equals(Level.END)) {
                return new Option(600, Plan.Step.say(
                        "Kill the Ender Dragon or jump into the exit portal to get home"));
            }
            // Eyes are counted by item. obtain() then subtracts the carried ones again from the
            // 12, so the lookup only looks for the rest.
            int eyes = itemCounts.getOrDefault(Items.ENDER_EYE, 0);
            Locator.Found stronghold = strongholdOf();
            if (eyes < 12) {
                Option more = obtain(Need.of(Items.ENDER_EYE), 12, 2);
                // When the eye search planned a step, the 600 s for the stronghold and portal is
                // chained after it. When it did not, the price stays at or above NONE and the
                // option is impossible.
                return more.step() != null
                        ? chain(more.seconds() + 600, "to open the End portal",
                                Plan.Step.say("Find the stronghold and fill the End portal"), more)
                        : new Option(more.seconds() + 600,
                                Plan.Step.say("Get 12 Eyes of Ender (" + eyes + " now)"));
            }
            if (stronghold == null || stronghold.pos() == null) {
                return new Option(900, Plan.Step.say("Throw an Eye of Ender to find the stronghold"));
            }
            // From the Nether, the way to the Overworld stronghold starts with the trip back.
            if (here.equals(Level.NETHER)) {
                Option back = goTo(Level.OVERWORLD, stronghold, "Go to the stronghold and fill the End portal");
                return back.costing(back.seconds() + 120);
            }
            return new Option(travel(stronghold.pos()) + 120,
                    Plan.Step.arrow("Go to the stronghold and fill the End portal",
                            stronghold.pos(), Level.OVERWORLD));
        }
        List<BlockPos> portals = world.nearest(Blocks.NETHER_PORTAL);
        String name = dimension == Level.NETHER ? "the Nether" : "the Overworld";
        if (!portals.isEmpty()) {
            return new Option(travel(portals.getFirst()) + 10,
                    Plan.Step.blocks("Go through the Nether portal to " + name, portals));
        }
        return buildPortal(name, here != Level.NETHER);
    }

    /**
     * The portal needs a lighter and the ten obsidian blocks of a frame. canCast is false when
     * leaving the Nether, where the water-bucket casting route is not offered. The final step gets
     * 30 s for building and lighting.
     */
    private Option buildPortal(String to, boolean canCast) {
        Option light = min(obtain(Need.of(Items.FLINT_AND_STEEL), 1, 2),
                obtain(Need.of(Items.FIRE_CHARGE), 1, 2));
        Option frame = obtain(Need.of(Items.OBSIDIAN), 10, 2);
        boolean casting = false;

        // Casting the frame from lava and water buckets can be cheaper than mining obsidian
        List<BlockPos> lava = world.nearest(Blocks.LAVA);
        if (canCast) {
            List<BlockPos> water = world.nearest(Blocks.WATER);
            Option bucket;
            // Casting needs one empty bucket and one water bucket. With a water bucket carried,
            // one more bucket is enough. With water nearby, two buckets are needed and one is
            // filled there. Otherwise, a water bucket and a bucket are obtained separately.
            if (itemCounts.getOrDefault(Items.WATER_BUCKET, 0) > 0) {
                bucket = obtain(Need.of(Items.BUCKET), 1, 2);
            } else if (!water.isEmpty()) {
                Option two = obtain(Need.of(Items.BUCKET), 2, 2);
                bucket = !two.possible() ? Option.IMPOSSIBLE : chain(two.seconds() + travel(water.getFirst()) + 3,
                        null, Plan.Step.blocks("Fill one of your Buckets at this water to make a Water Bucket"
                                        + " (keep the other one empty)", water), two);
            } else {
                bucket = add(obtain(Need.of(Items.WATER_BUCKET), 1, 2), obtain(Need.of(Items.BUCKET), 1, 2));
            }
            if (bucket.possible()) {
                String how = "scoop lava with your empty Bucket, pour it where an obsidian block"
                        + " of the 4x5 frame goes (build a dirt or cobblestone mold to hold it)"
                        + ", then pour your Water Bucket on it and pick the water back up."
                        + " Repeat for all 10";
                Option cast;
                if (!lava.isEmpty()) {
                    // Casting at known lava adds the walk and 150 s; with no lava known it adds a
                    // flat 300 s for finding a pool.
                    cast = chain(bucket.seconds() + travel(lava.getFirst()) + 150, null,
                            Plan.Step.blocks("Cast the portal at this lava: " + how, lava), bucket);
                } else {
                    cast = chain(bucket.seconds() + 300, null, Plan.Step.say(
                            "Find a lava pool (caves, or around Y 10), then cast the portal there: "
                                    + how), bucket);
                }
                // min() keeps its left argument on a tie, so casting replaces mining only when it
                // judges strictly cheaper.
                if (min(frame, cast) == cast) {
                    frame = cast;
                    casting = true;
                }
            }
        }

        if (light.possible() && frame.possible()) {
            // Name the lighter the plan actually gets
            boolean charge = light.step() == null
                    ? itemCounts.getOrDefault(Items.FLINT_AND_STEEL, 0) == 0
                            && itemCounts.getOrDefault(Items.FIRE_CHARGE, 0) > 0
                    : light.route().stream().anyMatch(t -> t.text().contains("Fire Charge"));
            Plan.Step finish = Plan.Step.say((casting
                    ? "With all 10 obsidian of the Nether portal in place"
                    : "Build a Nether portal: a 4x5 frame from your 10 obsidian (corners not needed)")
                    + ", light the inside with your " + (charge ? "Fire Charge" : "Flint and Steel")
                    + ", then step in to go to " + to);
            // Marked ready only when ten obsidian and a lighter are both carried already.
            if (itemCounts.getOrDefault(Items.OBSIDIAN, 0) >= 10 && light.step() == null) {
                finish = finish.withReady();
            }
            return chain(light.seconds() + frame.seconds() + 30, "to build a Nether portal",
                    finish, light, frame);
        }
        return Option.IMPOSSIBLE;
    }

    /**
     * Uses every structure in the tag that Eyes of Ender locate. Returns null when the tag is
     * missing or empty.
     */
    private Locator.@Nullable Found strongholdOf() {
        Set<Holder<Structure>> set = new HashSet<>();
        level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(StructureTags.EYE_OF_ENDER_LOCATED)
                .ifPresent(tag -> tag.forEach(set::add));
        return set.isEmpty() ? null
                : Locator.structure(level.getServer(), Level.OVERWORLD, set, posIn(Level.OVERWORLD));
    }

    /**
     * Locates the biome from the player's position translated into its dimension. An unknown biome
     * id is impossible.
     */
    private Option biome(Square square, double fallback) {
        Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(square.id()).orElse(null);
        if (biome == null) {
            return Option.IMPOSSIBLE;
        }
        ResourceKey<Level> dim = dimensionOf(biome);
        Locator.Found found = Locator.biome(level.getServer(), dim, Set.of(biome), posIn(dim));
        String name = biomeName(biome);
        if (found == null) {
            // Not located yet: at least price getting to its dimension
            if (dim == level.dimension()) {
                // Not located in the current dimension yet: priced at the square's difficulty,
                // with 600 s as the floor, and flagged unknown.
                return new Option(Math.max(fallback, 600), Plan.Step.say("Looking for the nearest " + name + "..."), true);
            }
            Option trip = toDimension(dim);
            // Another dimension: the trip there is shown, priced at whichever is larger, that trip
            // or the square's difficulty.
            return trip.costing(Math.max(fallback, trip.seconds()));
        }
        return goTo(dim, found, "Walk into the " + name);
    }

    /**
     * Each known source of the effect becomes one option, and the cheapest wins. A tip has no
     * route, so it is priced at 1.2 times the square's difficulty.
     */
    private Option effect(Holder<MobEffect> effect, double fallback) {
        Option best = Option.IMPOSSIBLE;
        String name = effect.value().getDisplayName().getString();
        for (Knowledge.EffectSource source : knowledge.effectSources(effect)) {
            Option option = switch (source) {
                case Knowledge.Consume consume -> {
                    Option get = obtain(consume.need(), 1, 0);
                    // Potion items are drunk and anything else is eaten; either takes 3 s after
                    // obtaining it.
                    String verb = Need.isPotionItem(consume.need().item()) ? "Drink" : "Eat";
                    yield get.possible()
                            ? chain(get.seconds() + 3, "for " + name,
                                    Plan.Step.say(verb + " the " + consume.need().name() + " (gives " + name + ")").withReady(), get)
                            : Option.IMPOSSIBLE;
                }
                case Knowledge.CraftedConsume crafted -> {
                    Option make = viaRecipe(Need.of(Items.SUSPICIOUS_STEW), crafted.recipe(), 1, 0);
                    // If the stew plan starts with a step that is not ready, that route is kept
                    // and the eating step is chained after it. Otherwise a single ready "craft and
                    // eat" step replaces the route while keeping its price.
                    yield !make.possible() ? Option.IMPOSSIBLE
                            : make.step() != null && !make.step().ready()
                                    ? chain(make.seconds() + 3, null,
                                            Plan.Step.say("Eat the suspicious stew (gives " + name + ")"), make)
                                    : new Option(make.seconds() + 3, Plan.Step.say(
                                            "Craft and eat the suspicious stew (gives " + name + ")").withReady());
                }
                case Knowledge.MobHit hit -> {
                    // reach() with a verb other than "Kill" prices the meeting at 5 s per mob; 5 s
                    // more are added for being hit.
                    Option reach = reach(hit.type(), "Get hit by", 1, " (gives " + name + ")");
                    yield reach.possible() ? reach.costing(reach.seconds() + 5) : Option.IMPOSSIBLE;
                }
                case Knowledge.Tip tip -> new Option(fallback * 1.2, Plan.Step.say(tip.text()));
            };
            best = min(best, option);
        }
        return best;
    }

    // ---- Acquiring a need ---------------------------------------------------------------

    /** The best known way to get `count` of a need, beyond what is already carried. */
    Option obtain(Need need, int count, int depth) {
        int missing = count - have(need);
        if (missing <= 0) {
            return Option.DONE;
        }
        String key = need + "x" + missing;
        Option cached = memo.get(key);
        if (cached != null) {
            // A result found under a limit is only reused when the current limit is no larger
            Double under = memoLimit.get(key);
            // For example, an entry found under a limit of 300 s is reused while the current limit
            // is 250 s, and the reuse counts as pruned. Under a limit of 400 s it is searched
            // again, since the cheaper answer may have been cut away.
            if (under == null) {
                return cached;
            }
            if (limit <= under) {
                pruned = true;
                return cached;
            }
        }
        // Each search past the memo counts toward MAX_WORK. Once it is exceeded, every further
        // lookup fails as cut, so nothing after that point is memoized.
        if (++work > MAX_WORK) {
            cut = true;
            return Option.IMPOSSIBLE;
        }
        // Stop at the depth limit and on needs already being expanded further up
        if (depth <= MAX_DEPTH && visiting.add(need)) {
            path.addLast(need.item());
            // The caller's cut, pruned and limit state are saved here so this need's own search
            // starts clean and is restored or combined afterwards.
            boolean outerCut = cut;
            cut = false;
            double outerLimit = limit;
            boolean outerPruned = pruned;
            pruned = false;
            Option best = Option.IMPOSSIBLE;
            try {
                // Sources are tried in a fixed order and each result passes through better() with
                // the caller's limit. A cheap early source, such as an item lying nearby, lowers
                // the limit so later branches can stop early.
                best = better(best, lying(need, missing), outerLimit);
                best = better(best, fromBlocks(need, missing, depth), outerLimit);
                best = better(best, fromMobs(need, missing), outerLimit);
                // Recipes that only turn a block back into its items are skipped unless the block
                // is carried or nearby; see worthUndoing().
                for (Knowledge.Recipe recipe : knowledge.recipes.getOrDefault(need, List.of())) {
                    if (!worthUndoing(need, recipe)) {
                        continue;
                    }
                    best = better(best, viaRecipe(need, recipe, missing, depth), outerLimit);
                }
                best = better(best, fromTrades(need, missing, depth), outerLimit);
                best = better(best, fromChance(need, missing, depth), outerLimit);
                best = better(best, fromPowder(need, missing, depth), outerLimit);
                best = better(best, fromUse(need, missing, depth), outerLimit);
            } finally {
                visiting.remove(need);
                path.removeLast();
                limit = outerLimit;
            }
            // Tools and stations are made once and shared between squares
            if (need.potion() == null && isSetupItem(need.item())) {
                // Tools and stations are tagged as setups so the cost of making one can be counted
                // once across several squares. Potions never are.
                best = best.asSetup("item:" + BuiltInRegistries.ITEM.getKey(need.item()));
            }
            // A cut result depends on where the search happened to stop, so it is returned but not
            // stored.
            if (!cut) {
                memo.put(key, best);
                if (pruned) {
                    memoLimit.put(key, outerLimit);
                } else {
                    memoLimit.remove(key);
                }
            }
            // A cutoff or prune below also affects every lookup above it
            cut |= outerCut;
            pruned |= outerPruned;
            return best;
        }
        // Reached for a depth beyond MAX_DEPTH or a need already being expanded higher up. The
        // caller sees IMPOSSIBLE and the cut flag, and DEBUG, if set, gets the chain of items.
        cut = true;
        if (DEBUG != null) {
            DEBUG.accept((depth > MAX_DEPTH ? "depth " : "loop ") + path + " -> " + need.item());
        }
        return Option.IMPOSSIBLE;
    }

    /**
     * Single-need entry point. Like square(), it resets the work budget but keeps the memo built
     * by earlier calls.
     */
    Option find(Need need, int count) {
        work = 0;
        return obtain(need, count, 0);
    }

    /**
     * Keeps the cheaper option and tightens the limit to what the best is worth. With a preferred
     * step, the limit is widened by the inverse of judged(): a best judged at 100 s allows (100 +
     * 20) / 0.7 ≈ 171 s. A preferred option of that price judges at 100 s and is still looked at.
     */
    private Option better(Option best, Option option, double outerLimit) {
        best = min(best, option);
        double worth = preferred == null ? judged(best) : (judged(best) + 20) / 0.7;
        limit = Math.min(outerLimit, worth);
        return best;
    }

    /**
     * Records the prune, so obtain() stores the limit beside the memo entry and does not reuse it
     * under a looser limit.
     */
    private boolean tooCostly(double atLeast) {
        if (atLeast > limit) {
            pruned = true;
            return true;
        }
        return false;
    }

    /**
     * Tools, swords, crafting stations, buckets and a few reusable items. They are tagged as
     * setups in obtain(), and addOnce() merges their counts by maximum instead of by sum.
     */
    private static boolean isSetupItem(Item item) {
        return item.components().has(DataComponents.TOOL)
                || item.builtInRegistryHolder().is(ItemTags.SWORDS)
                || item == Items.CRAFTING_TABLE || item == Items.FURNACE || item == Items.BLAST_FURNACE
                || item == Items.SMOKER || item == Items.BREWING_STAND || item == Items.STONECUTTER
                || item == Items.SMITHING_TABLE || item == Items.BUCKET || item == Items.WATER_BUCKET
                || item == Items.SHEARS || item == Items.FISHING_ROD || item == Items.FLINT_AND_STEEL
                || item == Items.BOW || item == Items.SHIELD;
    }

    /**
     * Only a single item entity, frame or armour stand holding the whole shortfall counts; items
     * split over several entities are not added up. Entities are read nearest first and the loop
     * stops at the first that holds enough. Containers sum their matching stacks and are all
     * compared.
     */
    private Option lying(Need need, int missing) {
        Option best = Option.IMPOSSIBLE;
        String name = need.name();
        for (Entity entity : loose) {
            int count = 0;
            if (entity instanceof ItemEntity item && need.matches(item.getItem())) {
                count = item.getItem().getCount();
            } else if (entity instanceof ItemFrame frame && need.matches(frame.getItem())) {
                count = 1;
            } else if (entity instanceof ArmorStand stand) {
                // An armour stand counts one for each equipment slot holding a match, whatever the
                // stack size in it.
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (need.matches(stand.getItemBySlot(slot))) {
                        count++;
                    }
                }
            }
            if (count >= missing) {
                String text = entity instanceof ItemEntity ? "Pick up the " + name + " on the ground"
                        : entity instanceof ItemFrame ? "Take the " + name + " from the item frame"
                        : "Take the " + name + " off the armor stand";
                best = min(best, new Option(travel(entity.blockPosition()) + 2,
                        Plan.Step.entities(text, List.of(entity.getId()))));
                break;
            }
        }
        for (WorldIndex.Box box : world.containers()) {
            int count = 0;
            for (ItemStack stack : box.items()) {
                if (need.matches(stack)) {
                    count += stack.getCount();
                }
            }
            if (count >= missing) {
                String text = box.predicted() ? "Open this loot chest: it has " + name
                        : "Take the " + name + " from this container";
                best = min(best, new Option(travel(box.pos()) + 3, Plan.Step.blocks(text, List.of(box.pos()))));
            }
        }
        return best;
    }

    /**
     * Mines the nearest known block that drops the item, or travels to where it generates. Drops
     * under 3% per break are ignored.
     */
    private Option fromBlocks(Need need, int missing, int depth) {
        if (need.potion() != null) {
            return Option.IMPOSSIBLE;
        }
        Option best = Option.IMPOSSIBLE;
        for (Knowledge.BlockDrop drop : knowledge.blockDrops.getOrDefault(need.item(), List.of())) {
            if (drop.perBreak() < 0.03) {
                continue;
            }
            List<BlockPos> found = world.nearest(drop.block());
            if (found.isEmpty()) {
                // None nearby: travel to a biome or structure where the block generates
                if (!drop.silk() && !drop.shears()) {
                    String blockName = drop.block().getName().getString();
                    String what = "mine " + blockName
                            + (drop.block().asItem() == need.item() ? "" : " for " + need.name());
                    Option there = blockBiome(drop.block(), what);
                    if (!there.possible()) {
                        there = blockStructure(BuiltInRegistries.BLOCK.getKey(drop.block())
                                .getPath(), blockName, true);
                    }
                    // DONE means the carried tools already work, or that the block needs no tool.
                    Option tool = Option.DONE;
                    List<Item> tools = knowledge.toolsFor(drop.block().defaultBlockState());
                    if (there.possible() && !tools.isEmpty() && !hasAny(tools)) {
                        tool = Option.IMPOSSIBLE;
                        for (Item item : cheapest(tools)) {
                            tool = min(tool, obtain(Need.of(item), 1, depth + 1));
                        }
                    }
                    if (there.possible() && tool.possible()) {
                        best = min(best, chain(tool.seconds() + there.seconds()
                                        + Math.ceil(missing / drop.perBreak()) * 3,
                                "to " + what, null, tool, there));
                    }
                }
                continue;
            }
            // Costed as fully grown
            BlockState state = Knowledge.grown(drop.block().defaultBlockState());
            // For example, 5 items at 0.5 per break need 10 breaks; each costs the breaking time
            // plus 1.5 s to collect the drops.
            int breaksNeeded = (int) Math.ceil(missing / drop.perBreak());
            double mining = travel(found.getFirst()) + breaksNeeded * (breakSeconds(state) + 1.5);
            // Skipped when mining alone already exceeds the limit, or when the drop needs Silk
            // Touch and no carried tool has it.
            if (tooCostly(mining) || (drop.silk() && !hasSilkTouch())) {
                continue;
            }

            // A tool is only needed when the block drops nothing without one
            Option tool = Option.DONE;
            Item with = null;
            // Tool lookups run under the limit left after mining, and the limit is put back in the
            // finally block even if a lookup throws.
            double limit = this.limit;
            this.limit = limit - mining;
            try {
                if (!drop.silk()) {
                    if (drop.shears()) {
                        tool = obtain(Need.of(Items.SHEARS), 1, depth + 1);
                        with = Items.SHEARS;
                    } else {
                        List<Item> tools = knowledge.toolsFor(state);
                        if (!tools.isEmpty() && !hasAny(tools)) {
                            tool = Option.IMPOSSIBLE;
                            for (Item item : cheapest(tools)) {
                                Option get = obtain(Need.of(item), 1, depth + 1);
                                // min() compares the candidate with the best so far, and the
                                // candidate tool also becomes the one named in the step.
                                if (min(tool, get) == get && get.possible()) {
                                    tool = get;
                                    with = item;
                                }
                            }
                        } else if (!tools.isEmpty()) {
                            // A suitable tool is already carried; the fastest one is named in the
                            // step.
                            with = bestHeld(tools, state);
                        }
                    }
                }
            } finally {
                this.limit = limit;
            }
            if (!tool.possible()) {
                continue;
            }

            int breaks = (int) Math.ceil(missing / drop.perBreak());
            double cost = tool.seconds() + travel(found.getFirst()) + breaks * (breakSeconds(state) + 1.5)
                    + (breaks > found.size() ? 20 * (breaks - found.size()) : 0);
            String blockName = drop.block().getName().getString();
            String mine = (drop.block().asItem() == need.item() ? "Mine " + blockName : "Mine " + blockName + " for " + need.name())
                    + (with != null ? " with your " + Need.of(with).name()
                            : drop.silk() ? " with your Silk Touch tool" : "");
            // The amount key names the block and the need, so two routes mining the same block for
            // the same need merge into one step. The words function rebuilds the text for a new
            // count, for example "(4 more)".
            Plan.Amount amount = new Plan.Amount("mine " + BuiltInRegistries.BLOCK.getKey(drop.block()) + " " + need,
                    need, 1, missing, List.of(), n -> mine + (n > 1 ? " (" + n + " more)" : ""));
            best = min(best, chain(cost, "to mine " + blockName,
                    Plan.Step.blocks(mine, found).withAmount(amount), tool));
        }
        return best;
    }

    /**
     * Drops under 2.5% per kill are skipped. Needing 3 items at 0.5 per kill means 6 kills. Only
     * options that produce a step are kept.
     */
    private Option fromMobs(Need need, int missing) {
        if (need.potion() != null) {
            return Option.IMPOSSIBLE;
        }
        Option best = Option.IMPOSSIBLE;
        for (Knowledge.MobDrop drop : knowledge.mobDrops.getOrDefault(need.item(), List.of())) {
            if (drop.perKill() < 0.025) {
                continue;
            }
            int kills = (int) Math.ceil(missing / drop.perKill());
            String suffix = drop.type().getDescription().getString().equals(need.name()) ? ""
                    : " for " + need.name();
            String name = drop.type().getDescription().getString();
            double perKill = drop.perKill();
            Plan.Amount amount = new Plan.Amount("kill " + BuiltInRegistries.ENTITY_TYPE.getKey(drop.type()) + " " + need,
                    need, 1, missing, List.of(), n -> {
                        // Recomputes the kill count from a new unit count, so the text stays right
                        // after addOnce() or count() changes the amount.
                        int times = (int) Math.ceil(n / perKill);
                        return "Kill " + (times > 1 ? times + " " + plural(name) : "the " + name) + suffix;
                    });
            Option reach = reach(drop.type(), "Kill", kills, suffix, amount);
            if (reach.possible() && reach.step() != null) {
                best = min(best, reach);
            }
        }
        return best;
    }

    // ---- Recipes -------------------------------------------------------------------------

    /** Make a need from a recipe: its ingredients, a station to use and the work itself. */
    private Option viaRecipe(Need need, Knowledge.Recipe recipe, int missing, int depth) {
        // For example, 5 Sticks at 4 per batch need 2 batches.
        int batches = (int) Math.ceil((double) missing / recipe.out());
        Map<List<Need>, Integer> groups = new LinkedHashMap<>();
        // Slots with identical alternative lists are merged into one group, so a two-plank recipe
        // asks for 2 planks per batch as a single need.
        for (List<Need> slot : recipe.slots()) {
            groups.merge(slot, 1, Integer::sum);
        }
        double total = 0;
        List<Option> parts = new ArrayList<>();
        List<Plan.Use> uses = new ArrayList<>();
        double limit = this.limit;
        for (var group : groups.entrySet()) {
            if (group.getKey().isEmpty()) {
                return Option.IMPOSSIBLE;
            }
            if (tooCostly(total)) {
                return Option.IMPOSSIBLE;
            }
            List<Need> any = group.getKey();
            int count = group.getValue() * batches;
            // What is already carried of any kind counts toward the slot
            int haveAny = 0;
            Need most = any.getFirst();
            for (Need alternative : any) {
                // Every carried kind counts toward the slot, and the most plentiful kind is the
                // one used when nothing has to be obtained.
                haveAny += have(alternative);
                if (have(alternative) > have(most)) {
                    most = alternative;
                }
            }
            Option best = Option.IMPOSSIBLE;
            Need chosen = most;
            if (haveAny < count) {
                List<Need> likely = likely(any);
                // Try the likely kinds first; the rest only if none of those works
                for (int pass = 0; pass < 2; pass++) {
                    for (Need alternative : pass == 0 ? likely : any) {
                        if (pass == 1 && likely.contains(alternative)) {
                            continue;
                        }
                        this.limit = limit - total;
                        Option option;
                        try {
                            // Asks for the group count minus what the other kinds already cover;
                            // obtain() then subtracts the kind's own stock. Need 4 planks with 1
                            // oak and 2 birch carried: trying oak asks for 4 - 2 = 2 and ends up
                            // looking for 1.
                            option = obtain(alternative,
                                    count - (haveAny - have(alternative)), depth + 1);
                        } finally {
                            this.limit = limit;
                        }
                        if (min(best, option) == option) {
                            best = option;
                            chosen = alternative;
                        }
                        // A free option ends the search at once. In the second pass, the first
                        // workable kind is accepted, so the less likely kinds are not searched in
                        // full.
                        if (best.seconds() == 0 || (pass == 1 && best.possible())) {
                            break;
                        }
                    }
                    if (best.possible()) {
                        break;
                    }
                }
            } else {
                best = Option.DONE;
            }
            if (!best.possible()) {
                return Option.IMPOSSIBLE;
            }
            total += best.seconds();
            parts.add(best);
            // A label like "Planks (any kind)" is used only when a kind other than the chosen one
            // is carried and will make up part of the slot.
            boolean mixed = any.size() > 1 && haveAny - have(chosen) > 0;
            uses.add(new Plan.Use(chosen, group.getValue(), any.size() > 1 ? any : List.of(),
                    mixed ? kindName(any, chosen) : chosen.name()));
        }
        if (tooCostly(total)) {
            return Option.IMPOSSIBLE;
        }
        StationWay way = station(recipe.station(), batches, depth);
        Option station = way.option();
        if (!station.possible()) {
            return Option.IMPOSSIBLE;
        }
        total += station.seconds();
        parts.add(station);

        // The work itself
        total += switch (recipe.station()) {
            case FURNACE -> 10.0 * batches;
            case BREWING -> 20;
            default -> 2 + batches;
        };

        String verb = switch (recipe.station()) {
            case FURNACE -> "Smelt";
            case BREWING -> "Brew";
            case STONECUTTER -> "Cut";
            case WATER -> "Fill";
            default -> "Craft";
        };
        Block block = stationBlock(recipe.station());
        String stationName = block == null ? "" : block.getName().getString();
        boolean on = recipe.station() == Knowledge.Station.TABLE
                || recipe.station() == Knowledge.Station.STONECUTTER
                || recipe.station() == Knowledge.Station.SMITHING;
        // The wording depends on the station: hand crafting names the inventory grid, filling at
        // water says nothing extra, and a placed station is "on it" or "in it" so PLACE can later
        // rewrite it. A nearby station is named.
        String where = recipe.station() == Knowledge.Station.HAND ? " in your inventory's crafting grid"
                : recipe.station() == Knowledge.Station.WATER ? ""
                : way.place() ? (on ? " on it" : " in it") : (on ? " at this " : " in this ") + stationName;
        String fuel = way.fuel() == null ? "" : " (fuel: " + way.fuel().name() + ")";
        if (way.fuel() != null) {
            // Fuel goes in the uses after the ingredients. The words function only lists the first
            // inputCount uses, so fuel is named in the fuel note and not among the inputs.
            uses.add(new Plan.Use(way.fuel(), fuelPerSmelt(way.fuel())));
        }
        boolean into = recipe.station() == Knowledge.Station.FURNACE || recipe.station() == Knowledge.Station.STONECUTTER;
        int inputCount = groups.size();
        // Builds the step text for n batches. With no inputs or more than three, the inputs are
        // left out. Example: "Smelt 3x Raw Iron into 3x Iron Ingot in this Furnace (fuel: Coal)".
        IntFunction<String> words = n -> {
            int made = n * recipe.out();
            String output = (made > 1 ? made + "x " : "") + need.name();
            List<String> inputs = new ArrayList<>();
            for (Plan.Use use : uses.subList(0, inputCount)) {
                // The per-unit count is cast to an integer before it is multiplied by n. For
                // ingredient uses it is the slot count, a whole number.
                int count = (int) use.perUnit() * n;
                inputs.add((count > 1 ? count + "x " : "") + use.label());
            }
            String from = String.join(" + ", inputs);
            String text = recipe.station() == Knowledge.Station.WATER
                    ? "Fill " + (made > 1 ? made + " Glass Bottles" : "your Glass Bottle") + " at this water"
                    : (inputs.isEmpty() || inputs.size() > 3) ? verb + " " + output + where + fuel
                    : into ? verb + " " + from + " into " + output + where + fuel
                    : verb + " " + output + " from " + from + where + fuel;
            return way.place() ? "Place your " + stationName + ", then " + lower(text) : text;
        };
        // The key joins the recipe id with every chosen use, so the same recipe made from other
        // kinds or fuel is a separate step that addOnce() will not merge.
        StringBuilder key = new StringBuilder("make ").append(recipe.id());
        for (Plan.Use use : uses) {
            key.append(' ').append(use.need());
        }
        Plan.Amount amount = new Plan.Amount(key.toString(), need, recipe.out(), batches, List.copyOf(uses), words);
        Plan.Step step = (way.at().isEmpty() ? Plan.Step.say("") : Plan.Step.blocks("", way.at())).withAmount(amount);
        // A station costing 5 s or less counts as at hand, so the step is marked ready.
        return chain(total, "to make " + need.name(),
                station.seconds() <= 5 ? step.withReady() : step, parts.toArray(Option[]::new));
    }

    /** A name for a mix of kinds: the words their names end with in common, or the chosen one. */
    private String kindName(List<Need> any, Need chosen) {
        List<String[]> names = new ArrayList<>();
        for (Need need : any) {
            if (need.equals(chosen) || have(need) > 0) {
                names.add(need.name().split(" "));
            }
        }
        for (int common = 0; ; common++) {
            String word = null;
            for (String[] name : names) {
                if (name.length > common) {
                    String w = name[name.length - 1 - common];
                    if (word == null) {
                        word = w;
                        continue;
                    }
                    if (word.equals(w)) {
                        continue;
                    }
                }
                if (common == 0) {
                    return chosen.name() + " (or similar)";
                }
                String[] first = names.getFirst();
                return String.join(" ", Arrays.copyOfRange(first, first.length - common, first.length))
                        + " (any kind)";
            }
        }
    }

    /** The kinds of an ingredient most worth trying, by what is carried or nearby. */
    private List<Need> likely(List<Need> alternatives) {
        if (alternatives.size() <= 1) {
            return alternatives;
        }
        // worldWords is built once per Solver from the block types in the world index; rankOf()
        // depends on it.
        if (worldWords == null) {
            worldWords = new HashSet<>();
            for (Block block : world.nearest().keySet()) {
                worldWords.add(firstWord(BuiltInRegistries.BLOCK.getKey(block).getPath()));
            }
        }
        List<Need> sorted = new ArrayList<>(alternatives);
        Need plain = plainKind(alternatives);
        // The plain kind ranks at least as well as anything merely nearby
        ToIntFunction<Need> likeliness = n -> n.equals(plain)
                ? Math.min(rank(n), 2) : rank(n);
        sorted.sort(Comparator.comparingInt(likeliness)
                .thenComparingInt(n -> BuiltInRegistries.ITEM.getKey(n.item()).getPath().length()));
        if (sorted.stream().anyMatch(n -> !BuiltInRegistries.ITEM.getKey(n.item()).getPath().startsWith("stripped_"))) {
            sorted.removeIf(n -> BuiltInRegistries.ITEM.getKey(n.item()).getPath().startsWith("stripped_"));
        }
        // With a kind at hand or nearby, drop the ones that are only guesses
        int top = likeliness.applyAsInt(sorted.getFirst());
        if (top <= 2) {
            sorted.removeIf(n -> likeliness.applyAsInt(n) > Math.max(top, 1));
        }
        return sorted.subList(0, Math.min(ALTERNATIVES, sorted.size()));
    }

    /** The kind whose id every other kind's id ends with, if there is one. */
    private static @Nullable Need plainKind(List<Need> alternatives) {
        for (Need base : alternatives) {
            String path = "_" + BuiltInRegistries.ITEM.getKey(base.item()).getPath();
            boolean all = true;
            for (Need other : alternatives) {
                if (other != base && !BuiltInRegistries.ITEM.getKey(other.item()).getPath().endsWith(path)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return base;
            }
        }
        return null;
    }

    /**
     * Ranks are memoized per Solver; recount() clears them while planning against the spare
     * inventory, then restores them.
     */
    private int rank(Need need) {
        return ranks.computeIfAbsent(need, this::rankOf);
    }

    /**
     * Cache for rank(), keyed by need.
     */
    private final Map<Need, Integer> ranks = new HashMap<>();
    /**
     * The Use table, built once by uses() and shared by all Solvers.
     */
    private static @Nullable Map<Item, List<Use>> uses;

    /** 0 carried, 1 craftable from something carried, 2 nearby, 3 named like something nearby, 4 otherwise. */
    private int rankOf(Need need) {
        if (have(need) > 0) {
            return 0;
        }
        for (Knowledge.Recipe recipe : knowledge.recipes.getOrDefault(need, List.of())) {
            for (List<Need> slot : recipe.slots()) {
                for (Need input : slot) {
                    if (have(input) > 0) {
                        return 1;
                    }
                }
            }
        }
        Block block = Block.byItem(need.item());
        if (block != Blocks.AIR && !world.nearest(block).isEmpty()) {
            return 2;
        }
        if (need.potion() == null) {
            for (Knowledge.BlockDrop drop : knowledge.blockDrops.getOrDefault(need.item(), List.of())) {
                if (!drop.silk() && drop.perBreak() >= 0.5 && !world.nearest(drop.block()).isEmpty()) {
                    return 2;
                }
            }
            for (Knowledge.MobDrop drop : knowledge.mobDrops.getOrDefault(need.item(), List.of())) {
                if (drop.perKill() >= 0.5 && mobs.containsKey(drop.type())) {
                    return 2;
                }
            }
            for (Use use : uses().getOrDefault(need.item(), List.of())) {
                if (use.mob() != null && mobs.containsKey(use.mob())) {
                    return 2;
                }
            }
        }
        // For example, "birch_planks" ranks 3 when any block id nearby starts with "birch".
        return worldWords.contains(firstWord(BuiltInRegistries.ITEM.getKey(need.item()).getPath())) ? 3 : 4;
    }

    /**
     * "stripped_oak_log" gives "oak", and "cobblestone" stays "cobblestone".
     */
    private static String firstWord(String path) {
        String plain = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        int cut = plain.indexOf('_');
        return cut < 0 ? plain : plain.substring(0, cut);
    }

    /**
     * at lists the station positions to highlight when a nearby one is used, place is true when
     * the station comes from the inventory and must be put down, and fuel is the chosen fuel or
     * blaze powder.
     */
    private record StationWay(Option option, List<BlockPos> at, boolean place, @Nullable Need fuel) {
    }

    /**
     * Hand crafting has no block. Every other station maps to the block that world.nearest() is
     * asked for.
     */
    private static @Nullable Block stationBlock(Knowledge.Station station) {
        return switch (station) {
            case HAND -> null;
            case WATER -> Blocks.WATER;
            case TABLE -> Blocks.CRAFTING_TABLE;
            case FURNACE -> Blocks.FURNACE;
            case BREWING -> Blocks.BREWING_STAND;
            case STONECUTTER -> Blocks.STONECUTTER;
            case SMITHING -> Blocks.SMITHING_TABLE;
        };
    }

    /**
     * Where a crafting step happens: a station nearby, or one carried or made and then placed,
     * plus fuel for a furnace and blaze powder for a brewing stand.
     */
    private StationWay station(Knowledge.Station station, int batches, int depth) {
        if (station == Knowledge.Station.HAND) {
            return new StationWay(Option.DONE, List.of(), false, null);
        }
        Block block = stationBlock(station);
        List<BlockPos> near = world.nearest(block);
        if (station == Knowledge.Station.WATER) {
            return new StationWay(near.isEmpty() ? Option.IMPOSSIBLE : new Option(travel(near.getFirst()), null),
                    near, false, null);
        }

        Option have;
        boolean place;
        if (itemCounts.getOrDefault(block.asItem(), 0) > 0) {
            boolean close = !near.isEmpty() && travel(near.getFirst()) < 4;
            have = new Option(close ? travel(near.getFirst()) : 2, null);
            place = !close;
        } else {
            Option walk = near.isEmpty() ? Option.IMPOSSIBLE : new Option(travel(near.getFirst()), null);
            Option make = obtain(Need.of(block.asItem()), 1, depth + 1);
            make = make.possible() ? make.costing(make.seconds() + 2) : Option.IMPOSSIBLE;
            have = min(walk, make);
            // place is true only when making won outright. min() keeps walking on a tie, so an
            // equal cost uses the nearby station.
            place = have == make;
        }
        if (!have.possible()) {
            return new StationWay(have, List.of(), false, null);
        }

        List<BlockPos> at = place ? List.of() : near;
        if (station == Knowledge.Station.FURNACE) {
            Option fuel = Option.IMPOSSIBLE;
            Need chosen = null;
            for (Need option : likelyFuels()) {
                // Fuel count: batches divided by 1.5 items per fuel item, and by 5.3 more for coal
                // or charcoal, rounded up, at least 1. Eight batches need ceil(1.006) = 2 coal, or
                // ceil(5.33) = 6 of a plank or log.
                Option get = obtain(option, Math.max(1, (int) Math.ceil(batches / 1.5
                        / (option.item() == Items.COAL || option.item() == Items.CHARCOAL ? 5.3 : 1))), depth + 1);
                if (min(fuel, get) == get && get.possible()) {
                    fuel = get;
                    chosen = option;
                }
                // A carried fuel costs nothing and ends the search.
                if (fuel.seconds() == 0) {
                    break;
                }
            }
            return new StationWay(add(have, fuel), at, place, chosen);
        }
        if (station == Knowledge.Station.BREWING) {
            // Brewing needs one blaze powder, which is also recorded as the fuel use in the recipe
            // step.
            return new StationWay(add(have, obtain(Need.of(Items.BLAZE_POWDER), 1, depth + 1)), at, place, Need.of(Items.BLAZE_POWDER));
        }
        return new StationWay(have, at, place, null);
    }

    /** Fuel used per smelted item. */
    private static double fuelPerSmelt(Need fuel) {
        // 2/3 of a plank or log per smelt, or about 0.126 coal or charcoal. count() scales these
        // by the batch count.
        return 2.0 / 3 / (fuel.item() == Items.COAL || fuel.item() == Items.CHARCOAL ? 5.3 : 1);
    }

    /**
     * Takes the three best-ranked fuels. The likely() call fills worldWords first when nothing
     * else has done so yet.
     */
    private List<Need> likelyFuels() {
        // Ranking reads worldWords, which likely() fills in
        if (worldWords == null) {
            likely(List.of(Need.of(Items.COAL), Need.of(Items.CHARCOAL)));
        }
        List<Need> sorted = new ArrayList<>(fuels());
        sorted.sort(Comparator.comparingInt(this::rank));
        return sorted.subList(0, Math.min(3, sorted.size()));
    }

    /**
     * Built once: coal, charcoal, then every item tagged as planks or burnable logs, in registry
     * order.
     */
    private static List<Need> fuels() {
        if (fuels == null) {
            List<Need> list = new ArrayList<>();
            list.add(Need.of(Items.COAL));
            list.add(Need.of(Items.CHARCOAL));
            for (Item item : BuiltInRegistries.ITEM) {
                if (item.builtInRegistryHolder().is(ItemTags.PLANKS)
                        || item.builtInRegistryHolder().is(ItemTags.LOGS_THAT_BURN)) {
                    list.add(Need.of(item));
                }
            }
            fuels = list;
        }
        return fuels;
    }

    private static @Nullable List<Need> fuels;

    // ---- Trades ----------------------------------------------------------------------

    private Option fromTrades(Need need, int missing, int depth) {
        Option best = Option.IMPOSSIBLE;
        for (AbstractVillager merchant : merchants) {
            if (tooCostly(travel(merchant.blockPosition()) + 5)) {
                continue;
            }
            MerchantOffers offers = ((AbstractVillagerAccessor) merchant).fenviVex$offers();
            if (offers != null) {
                for (int i = 0; i < offers.size(); i++) {
                    MerchantOffer offer = offers.get(i);
                    // With shuffled trades, what an offer gives comes from Shuffle
                    ItemStack result = knowledge.shuffled
                            ? Shuffle.trade(merchant, i, offer.getResult()) : offer.getResult();
                    // Out-of-stock offers and offers whose result does not match the need are
                    // skipped.
                    if (offer.isOutOfStock() || !need.matches(result)) {
                        continue;
                    }
                    // For example, 10 items from a trade that gives 4 need 3 trades, and both
                    // prices are multiplied by 3.
                    int trades = (int) Math.ceil((double) missing / Math.max(1, result.getCount()));
                    double limit = this.limit;
                    // Payment lookups run under the limit left after walking to the merchant and 5
                    // s of trading, and the limit is restored in the finally block.
                    this.limit = limit - travel(merchant.blockPosition()) - 5;
                    Option pay;
                    try {
                        pay = obtain(Need.of(offer.getCostA()), offer.getCostA().getCount() * trades, depth + 1);
                        if (!offer.getCostB().isEmpty()) {
                            pay = add(pay, obtain(Need.of(offer.getCostB()),
                                    offer.getCostB().getCount() * trades, depth + 1));
                        }
                    } finally {
                        this.limit = limit;
                    }
                    if (pay.possible()) {
                        String price = offer.getCostA().getCount() * trades + "x " + offer.getCostA().getHoverName().getString()
                                + (offer.getCostB().isEmpty() ? "" : " + " + offer.getCostB().getCount() * trades + "x "
                                + offer.getCostB().getHoverName().getString());
                        Plan.Step trade = Plan.Step.entities("Trade " + price + " with this "
                                + merchant.getType().getDescription().getString() + " for " + need.name(),
                                List.of(merchant.getId()));
                        best = min(best, chain(pay.seconds() + travel(merchant.blockPosition()) + 5,
                                "to trade for " + need.name(), trade, pay));
                    }
                }
            }
            // An unemployed villager can be given the job block of a profession that sells it
            if (!knowledge.shuffled && merchant instanceof Villager villager
                    && villager.getVillagerData().profession().is(VillagerProfession.NONE)) {
                // Only when trades are not shuffled. The price asked for is the trade's wanted
                // count times the shortfall, plus the job block and 15 s to place it and trade.
                for (Knowledge.Trade trade : knowledge.trades.getOrDefault(need.item(), List.of())) {
                    if (trade.jobBlock() == null || !need.matches(trade.gives().stack())) {
                        continue;
                    }
                    Option job = obtain(Need.of(trade.jobBlock().asItem()), 1, depth + 1);
                    Option pay = obtain(trade.wants(), trade.wantsCount() * missing, depth + 1);
                    Option both = add(job, pay);
                    if (both.possible()) {
                        Plan.Step place = Plan.Step.entities("Place " + withArticle(trade.jobBlock().getName().getString())
                                        + " next to this villager, then trade for " + need.name(),
                                List.of(villager.getId()));
                        best = min(best, chain(both.seconds() + travel(villager.blockPosition()) + 15,
                                job.step() != null ? "to give a villager a job" : "to trade for " + need.name(),
                                place, job, pay));
                    }
                }
            }
        }
        return best;
    }

    // ---- Using a tool on a mob or block ----------------------------------------------

    /**
     * Getting an item by using a tool on a mob or a block, or by placing something;
     * tools may be empty and the item to place optional.
     */
    private record Use(Item result, List<Item> tools, boolean consumed, @Nullable EntityType<?> mob,
                       @Nullable Block block, @Nullable Item place, double extra, @Nullable String how,
                       boolean alwaysPlace) {
    }

    /**
     * Built once and shared. Rows whose item, tool, mob, block or placed item is not registered
     * are skipped, since item() gives AIR and the lookups give null for unknown ids. A target
     * starting with "#" is a block; "!" before the placed item means the item is always placed.
     */
    private static Map<Item, List<Use>> uses() {
        if (uses != null) {
            return uses;
        }
        Map<Item, List<Use>> map = new IdentityHashMap<>();
        // result, tools, consumed, mob or #block, item to place ("!" = always place), extra seconds, how
        Object[][] rows = {
                {"cod_bucket", "water_bucket", true, "cod", null, 0, null},
                {"salmon_bucket", "water_bucket", true, "salmon", null, 0, null},
                {"pufferfish_bucket", "water_bucket", true, "pufferfish", null, 0, null},
                {"tropical_fish_bucket", "water_bucket", true, "tropical_fish", null, 0, null},
                {"axolotl_bucket", "water_bucket", true, "axolotl", null, 0, null},
                {"tadpole_bucket", "water_bucket", true, "tadpole", null, 0, null},
                {"milk_bucket", "bucket", true, "cow", null, 0, null},
                {"milk_bucket", "bucket", true, "goat", null, 0, null},
                {"milk_bucket", "bucket", true, "mooshroom", null, 0, null},
                {"mushroom_stew", "bowl", true, "mooshroom", null, 0, null},
                {"armadillo_scute", "brush", false, "armadillo", null, 0, null},
                {"white_wool", "shears", false, "sheep", null, 0, null},
                {"egg", "", false, "chicken", null, 300,
                        "Stay near chickens and pick up the eggs they lay (about one every 5-10 minutes each)"},
                {"water_bucket", "bucket", true, "#water", null, 0,
                        "Fill your Bucket at this water (makes a Water Bucket)"},
                {"lava_bucket", "bucket", true, "#lava", null, 0, "Fill your Bucket at this lava (makes a Lava Bucket)"},
                {"powder_snow_bucket", "bucket", true, "#powder_snow", null, 0,
                        "Fill your Bucket at this powder snow (makes a Powder Snow Bucket)"},
                {"honey_bottle", "glass_bottle", true, "#bee_nest", null, 120,
                        "Use your Glass Bottle on this Bee Nest once it's full of honey (dripping)"},
                {"honey_bottle", "glass_bottle", true, "#beehive", null, 120,
                        "Use your Glass Bottle on this Beehive once it's full of honey (dripping)"},
                {"honeycomb", "shears", false, "#bee_nest", null, 120,
                        "Use your Shears on this Bee Nest once it's full of honey (dripping)"},
                {"honeycomb", "shears", false, "#beehive", null, 120,
                        "Use your Shears on this Beehive once it's full of honey (dripping)"},
                {"carved_pumpkin", "shears", false, "#pumpkin", "pumpkin", 0, null},
                {"wet_sponge", "", false, "#water", "!sponge", 0, "Place your Sponge in this water, then mine it"}};
        for (Object[] row : rows) {
            Item result = item((String) row[0]);
            List<Item> tools = ((String) row[1]).isEmpty() ? List.of()
                    : Arrays.stream(((String) row[1]).split(" ")).map(Solver::item).toList();
            String target = (String) row[3];
            EntityType<?> mob = target.startsWith("#") ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id(target)).orElse(null);
            Block block = target.startsWith("#")
                    ? BuiltInRegistries.BLOCK.getOptional(id(target.substring(1))).orElse(null) : null;
            boolean alwaysPlace = row[4] != null && ((String) row[4]).startsWith("!");
            Item place = row[4] == null ? null : item(((String) row[4]).replace("!", ""));
            if (result != Items.AIR && !tools.contains(Items.AIR) && (mob != null || block != null)
                    && place != Items.AIR) {
                map.computeIfAbsent(result, k -> new ArrayList<>())
                        .add(new Use(result, tools, (Boolean) row[2], mob, block, place,
                                ((Number) row[5]).doubleValue(), (String) row[6], alwaysPlace));
            }
        }
        // Stripped logs and wood come from using an axe on the plain block
        List<Item> axes = Stream.of("wooden_axe", "stone_axe", "copper_axe", "iron_axe", "golden_axe",
                "diamond_axe", "netherite_axe").map(Solver::item).filter(i -> i != Items.AIR).toList();
        for (Item item : BuiltInRegistries.ITEM) {
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            // Every "stripped_X" item gets an axe use on block X, provided X is both an item and a
            // block. X is also the item to place when no such block is nearby.
            if (path.startsWith("stripped_")) {
                Item plain = item(path.substring("stripped_".length()));
                Block block = BuiltInRegistries.BLOCK.getOptional(id(path.substring("stripped_".length())))
                        .orElse(null);
                if (plain != Items.AIR && block != null) {
                    map.computeIfAbsent(item, k -> new ArrayList<>())
                            .add(new Use(item, axes, false, null, block, plain, 0.0, null, false));
                }
            }
        }
        uses = map;
        return map;
    }

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * Unknown paths give AIR, which uses() checks to drop rows.
     */
    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getOptional(id(path)).orElse(Items.AIR);
    }

    /**
     * Each use is priced as getting the tool plus the action, and the cheapest use wins. A
     * consumed tool, such as a bucket, is needed once per item; a kept tool, once.
     */
    private Option fromUse(Need need, int missing, int depth) {
        if (need.potion() != null) {
            return Option.IMPOSSIBLE;
        }
        Option best = Option.IMPOSSIBLE;
        for (Use use : uses().getOrDefault(need.item(), List.of())) {
            Option tool = Option.DONE;
            Item chosen = null;
            if (!use.tools().isEmpty()) {
                tool = Option.IMPOSSIBLE;
                for (Item candidate : cheapest(use.tools())) {
                    Option get = obtain(Need.of(candidate), use.consumed() ? missing : 1, depth + 1);
                    if (min(tool, get) == get && get.possible()) {
                        tool = get;
                        chosen = candidate;
                    }
                }
                if (!tool.possible()) {
                    continue;
                }
            }
            String toolName = chosen == null ? "" : Need.of(chosen).name();
            Option action;
            if (use.mob() != null) {
                // Uses with their own wording only need the mob found; their wording becomes the
                // final step. Others say "Use your ... on" the mob.
                String verb = use.how() != null ? null : "Use your " + toolName + " on";
                Option reach = reach(use.mob(), verb != null ? verb : "Find", missing, "");
                if (!reach.possible()) {
                    continue;
                }
                Plan.Step last = use.how() != null ? Plan.Step.say(use.how()) : null;
                action = chain(reach.seconds() + use.extra(), null, last, reach);
            } else {
                String target = use.block().getName().getString();
                List<BlockPos> found = world.nearest(use.block());
                // An always-placed item such as a sponge is obtained once per item and put into
                // the found target, at 5 s each.
                if (!found.isEmpty() && use.alwaysPlace()) {
                    Option get = obtain(Need.of(use.place()), missing, depth + 1);
                    if (!get.possible()) {
                        continue;
                    }
                    action = chain(get.seconds() + travel(found.getFirst()) + 5 * missing + use.extra(), null,
                            Plan.Step.blocks(use.how(), found), get);
                } else if (!found.isEmpty()) {
                    String text = use.how() != null ? use.how() : "Use your " + toolName + " on this " + target;
                    // A block nearby is used in place, at 3 s per item.
                    action = new Option(travel(found.getFirst()) + 3 * missing + use.extra(),
                            Plan.Step.blocks(text, found));
                } else {
                    // With no target nearby, the route places its own block when the table names
                    // one, and "this water" in the wording becomes "water", since none is in
                    // sight.
                    if (use.place() == null) {
                        continue;
                    }
                    Option get = obtain(Need.of(use.place()), missing, depth + 1);
                    if (!get.possible()) {
                        continue;
                    }
                    String placeName = Need.of(use.place()).name();
                    String text = use.how() != null ? use.how().replace("this water", "water")
                            : "Place your " + placeName + " and use your " + toolName + " on it";
                    action = chain(get.seconds() + 5 * missing + use.extra(), "to " + text.toLowerCase(),
                            Plan.Step.say(text), get);
                }
            }
            // The action's step is passed as the final step so it is not lost when the tool's
            // steps come first; addOnce() drops it if already present.
            best = min(best, chain(tool.seconds() + action.seconds(), "to get " + need.name(), action.step(),
                    tool, action));
        }
        return best;
    }

    /** Concrete from its powder touching water, then mined with a pickaxe. */
    private Option fromPowder(Need need, int missing, int depth) {
        if (need.potion() != null) {
            return Option.IMPOSSIBLE;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(need.item());
        if (!id.getPath().endsWith("_concrete")) {
            return Option.IMPOSSIBLE;
        }
        Item powder = BuiltInRegistries.ITEM.getValue(id.withPath(id.getPath() + "_powder"));
        if (powder == Items.AIR) {
            return Option.IMPOSSIBLE;
        }
        Option get = obtain(Need.of(powder), missing, depth + 1);
        Option pick = Option.DONE;
        if (!hasAny(pickaxes())) {
            pick = Option.IMPOSSIBLE;
            for (Item item : cheapest(pickaxes())) {
                pick = min(pick, obtain(Need.of(item), 1, depth + 1));
            }
        }
        List<BlockPos> water = world.nearest(Blocks.WATER);
        // Nearby water costs only the walk; otherwise a water bucket is obtained.
        Option wet = water.isEmpty() ? obtain(Need.of(Items.WATER_BUCKET), 1, depth + 1)
                : new Option(travel(water.getFirst()), null);
        if (get.possible() && pick.possible() && wet.possible()) {
            String name = need.name();
            String powderName = (missing > 1 ? missing + "x " : "") + Need.of(powder).name();
            Plan.Step last = water.isEmpty()
                    ? Plan.Step.say("Place your " + powderName + " and pour your water bucket on it, then mine the "
                            + name + " with a pickaxe")
                    : Plan.Step.blocks("Place your " + powderName + " in or next to this water, then mine the "
                            + name + " with a pickaxe", water);
            // Marked ready when the water is under 10 s away, or when the water comes from a
            // bucket.
            boolean close = water.isEmpty() || travel(water.getFirst()) < 10;
            // 3 s per block placed and mined, plus 5 s.
            double cost = get.seconds() + pick.seconds() + wet.seconds() + missing * 3 + 5;
            return chain(cost, "to make " + name, close ? last.withReady() : last, get, pick, wet);
        }
        return Option.IMPOSSIBLE;
    }

    // ---- Chance: fishing and bartering ------------------------------------------------

    private Option fromChance(Need need, int missing, int depth) {
        Option best = Option.IMPOSSIBLE;

        Double fish = knowledge.fishing.get(need.item());
        List<BlockPos> water = world.nearest(Blocks.WATER);
        // Needs water in the world index and a chance above 0.4%. Each catch takes about 22 s, so
        // 1 item at 5% is about 440 s of fishing.
        if (fish != null && fish > 0.004 && !water.isEmpty() && need.potion() == null
                && !tooCostly(travel(water.getFirst()) + 22 * missing / fish)) {
            double limit = this.limit;
            // The rod lookup runs under the limit left after fishing and the walk to the water.
            this.limit = limit - travel(water.getFirst()) - 22 * missing / fish;
            Option rod;
            try {
                rod = obtain(Need.of(Items.FISHING_ROD), 1, depth + 1);
            } finally {
                this.limit = limit;
            }
            if (rod.possible()) {
                double cost = rod.seconds() + travel(water.getFirst()) + 22 * missing / fish;
                best = min(best, chain(cost, "to fish for " + need.name(),
                        Plan.Step.blocks("Fish here for " + need.name() + " (about "
                                + Math.round(missing / fish) + " catches)", water), rod));
            }
        }

        Double barter = knowledge.barter.get(need.item());
        List<LivingEntity> piglins = mobs.getOrDefault(EntityTypes.PIGLIN, List.of());
        if (barter != null && barter > 0.004 && !piglins.isEmpty()
                && !tooCostly(travel(piglins.getFirst().blockPosition()) + 7.0 * Math.ceil(missing / barter))) {
            int throwCount = (int) Math.ceil(missing / barter);
            Option gold = obtain(Need.of(Items.GOLD_INGOT), throwCount, depth + 1);
            // Piglins are neutral toward anyone wearing gold
            Item armor = goldArmorWorn();
            Option wear = Option.DONE;
            String put = "";
            // No gold armour worn: a carried gold piece is put on, otherwise golden boots are
            // obtained. The text ends in "then t" so it runs into "hrow" below.
            if (armor == null) {
                Item held = goldArmorHeld();
                if (held != null) {
                    put = "Put on your " + Need.of(held).name() + ", then t";
                } else {
                    wear = obtain(Need.of(Items.GOLDEN_BOOTS), 1, depth + 1);
                    put = "Put on your Golden Boots, then t";
                }
            }
            if (gold.possible() && wear.possible()) {
                double cost = gold.seconds() + wear.seconds() + travel(piglins.getFirst().blockPosition()) + 7.0 * throwCount;
                String throwText = (put.isEmpty() ? "T" : put) + "hrow " + throwCount + " Gold Ingot"
                        + (throwCount > 1 ? "s" : "") + " to these piglins to barter for " + need.name();
                best = min(best, chain(cost, "to barter for " + need.name(),
                        Plan.Step.entities(throwText,
                                piglins.stream().map(Entity::getId).toList()), wear, gold));
            }
        }
        return best;
    }

    // ---- Assembling and cost ---------------------------------------------------------------

    /** Gather a handful of parts, then build the thing. */
    private Option gather(List<Need> parts, Plan.Step then, double work, int depth) {
        Map<Need, Integer> counts = new LinkedHashMap<>();
        for (Need part : parts) {
            counts.merge(part, 1, Integer::sum);
        }
        double total = work;
        List<Option> got = new ArrayList<>();
        for (var entry : counts.entrySet()) {
            Option get = obtain(entry.getKey(), entry.getValue(), depth);
            if (!get.possible()) {
                return Option.IMPOSSIBLE;
            }
            total += get.seconds();
            got.add(get);
        }
        return chain(total, "to build it", then.withReady(), got.toArray(Option[]::new));
    }

    /** Straight-line walking, slower at night for a weak player, plus time to climb down. */
    private double travel(BlockPos to) {
        double dist = Math.sqrt(to.distToCenterSqr(feet));
        double seconds = dist / WALK;
        if (night && weak) {
            seconds *= 1.25;
        }
        if (feet.y - to.getY() > 6) {
            seconds += (feet.y - to.getY()) * 0.5;
        }
        return seconds;
    }

    /** Seconds to break a block with the best carried tool, from the vanilla formula. */
    private double breakSeconds(BlockState state) {
        float hardness = state.getDestroySpeed(level, BlockPos.ZERO);
        if (hardness < 0) {
            return NONE;
        }
        float speed = 1;
        boolean correct = !state.requiresCorrectToolForDrops();
        for (ItemStack stack : tools) {
            Tool tool = stack.get(DataComponents.TOOL);
            if (tool != null) {
                speed = Math.max(speed, tool.getMiningSpeed(state));
                correct |= tool.isCorrectForDrops(state);
            }
        }
        return Math.max(0.05, hardness * (correct ? 30 : 100) / speed / 20);
    }

    /** Seconds to win a fight, scaled up by how dangerous it is for this player. */
    private double fight(EntityType<?> type) {
        // Health and attack are read from a fresh entity the first time a type is seen. Types that
        // fail or are not living get 20 health and 3 attack.
        float[] stats = STATS.computeIfAbsent(type, t -> {
            try {
                Entity entity = t.create(level, EntitySpawnReason.LOAD);
                if (entity instanceof LivingEntity living) {
                    double attack = living.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                            ? living.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0;
                    return new float[]{living.getMaxHealth(), (float) attack};
                }
            } catch (Throwable ignored) {
            }
            return new float[]{20, 3};
        });
        // For example, 20 health against a 7-damage weapon is 3 hits, or 4.1 s. With no armour,
        // enough health and food, attack 3 gives a risk of 1.36 and about 5.6 s.
        double hits = Math.ceil(stats[0] / weaponDamage);
        double seconds = hits * 0.7 + 2;
        // Danger is lowered by armor and raised by low health or having no food
        double danger = stats[1] / (1 + armor / 4.0);
        double risk = 1 + danger * 0.12 * (player.getHealth() < 8 ? 2 : 1) * (hasFood ? 1 : 1.3);
        // Boss fights get fixed floors: 240 s for the Ender Dragon and 90 s for the Wither, Warden
        // and Elder Guardian.
        if (type == EntityTypes.ENDER_DRAGON) {
            seconds = Math.max(seconds, 240);
        } else if (type == EntityTypes.WITHER || type == EntityTypes.WARDEN || type == EntityTypes.ELDER_GUARDIAN) {
            seconds = Math.max(seconds, 90);
        }
        return seconds * Mth.clamp(risk, 1, 4);
    }

    // ---- Small queries --------------------------------------------------------------------

    private boolean hasSilkTouch() {
        for (ItemStack stack : tools) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
                if (entry.getKey().is(Enchantments.SILK_TOUCH)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Boots come first, so goldArmorHeld() names boots when several pieces are carried.
     */
    private static final List<Item> GOLD_ARMOR = List.of(
            Items.GOLDEN_BOOTS, Items.GOLDEN_HELMET, Items.GOLDEN_LEGGINGS, Items.GOLDEN_CHESTPLATE);

    /**
     * Step key set through prefer(). judged() discounts the option whose first step has this key.
     */
    private @Nullable String preferred;

    /**
     * Checks the four armour slots in a fixed order; null when no gold piece is worn.
     */
    private @Nullable Item goldArmorWorn() {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Item worn = player.getItemBySlot(slot).getItem();
            if (GOLD_ARMOR.contains(worn)) {
                return worn;
            }
        }
        return null;
    }

    private @Nullable Item goldArmorHeld() {
        for (Item item : GOLD_ARMOR) {
            if (itemCounts.getOrDefault(item, 0) > 0) {
                return item;
            }
        }
        return null;
    }

    /** The cost used for comparing; the step the player prefers counts as cheaper. */
    private double judged(Option option) {
        if (preferred != null && option.possible() && option.step() != null
                && preferred.equals(key(option.step()))) {
            return option.seconds() * 0.7 - 20;
        }
        return option.seconds();
    }

    /**
     * The fastest carried tool that is in the list, by mining speed on this block. Null when none
     * is carried.
     */
    private @Nullable Item bestHeld(List<Item> items, BlockState state) {
        Item best = null;
        float speed = 0;
        for (ItemStack stack : tools) {
            Tool tool = stack.get(DataComponents.TOOL);
            if (tool != null && items.contains(stack.getItem()) && tool.getMiningSpeed(state) > speed) {
                speed = tool.getMiningSpeed(state);
                best = stack.getItem();
            }
        }
        return best;
    }

    private boolean hasAny(List<Item> items) {
        for (Item item : items) {
            if (itemCounts.getOrDefault(item, 0) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tie keeps the left argument, so callers that test the result by identity only switch on a
     * strict win.
     */
    private Option min(Option left, Option right) {
        return judged(right) < judged(left) ? right : left;
    }

    // ---- After the fact: how much of it was already carried -------------------------------

    /**
     * Recounts the route's amounts against what is carried, and plans again for what turns out
     * short, up to three times.
     */
    Option recount(Option option) {
        if (option.step() == null || option.unknown()) {
            return option;
        }
        Counted counted;
        for (int pass = 0; ; pass++) {
            counted = count(option);
            if (counted.shortages().isEmpty() || pass == 3) {
                break;
            }
            // Plan the shortages against only the spare inventory, then restore all state
            Map<Need, Integer> all = new HashMap<>(inventory);
            Map<String, Option> memo = new HashMap<>(this.memo);
            Map<Need, Integer> ranks = new HashMap<>(this.ranks);
            Map<String, Double> memoLimit = new HashMap<>(this.memoLimit);
            Option more = Option.DONE;
            try {
                inventory.clear();
                inventory.putAll(counted.spare());
                this.memo.clear();
                this.memoLimit.clear();
                this.ranks.clear();
                for (var missing : counted.shortages().entrySet()) {
                    Option one = Option.IMPOSSIBLE;
                    // The shortage is planned from its likely kinds, using the alternatives
                    // recorded by count() when the need was a multi-kind slot.
                    for (Need kind : likely(counted.kinds().getOrDefault(missing.getKey(), List.of(missing.getKey())))) {
                        one = min(one, obtain(kind, missing.getValue(), 1));
                    }
                    more = add(more, one);
                }
            } finally {
                inventory.clear();
                inventory.putAll(all);
                this.memo.clear();
                this.memo.putAll(memo);
                this.ranks.clear();
                this.ranks.putAll(ranks);
                this.memoLimit.clear();
                this.memoLimit.putAll(memoLimit);
            }
            if (!more.possible() || more.step() == null) {
                break;
            }
            Option whole = chain(counted.option().seconds() + more.seconds(), null, null, more,
                    counted.option());
            // The shortage route goes first because its products feed the steps after it. The
            // setups of the option that came in are kept.
            option = new Option(whole.seconds(), whole.step(), false, whole.rest(), option.setup());
        }
        return counted.option();
    }

    /**
     * shortages are the needs that are still short; spare is what remains of the inventory after
     * the route took its share; kinds holds the alternatives for multi-kind slots.
     */
    private record Counted(Option option, Map<Need, Integer> shortages, Map<Need, Integer> spare,
                           Map<Need, List<Need>> kinds) {
    }

    /**
     * Walks the route from the last step to the first, so each step only makes what later steps
     * still want, less what the inventory can spare. Steps that turn out to make nothing are
     * removed, and steps whose count changed are recounted.
     */
    private Counted count(Option option) {
        List<Plan.Step> route = new ArrayList<>(option.route());
        // Walk the route back to front, so each step makes only what later steps still want
        Map<Need, Double> wanted = new HashMap<>();
        Map<Need, Integer> spare = new HashMap<>(inventory);
        Map<Need, Integer> shortages = new LinkedHashMap<>();
        Set<Need> relied = new HashSet<>();
        Map<Need, List<Need>> kinds = new HashMap<>();
        // Needs some step of the route makes
        Set<Need> made = new HashSet<>();
        for (Plan.Step step : route) {
            if (step.amount() != null) {
                made.add(step.amount().makes());
            }
        }
        boolean firstKept = true;
        // firstKept turns false when the first step itself is removed, so the shown step's targets
        // are not copied onto a different step.
        for (int i = route.size() - 1; i >= 0; i--) {
            Plan.Step step = route.get(i);
            Plan.Amount amount = step.amount();
            if (amount == null) {
                continue;
            }
            int units = amount.units();
            Double want = wanted.remove(amount.makes());
            if (want != null) {
                // Example: later steps want 4 planks, 2 are spare and the step makes 4 per batch,
                // so 2 are missing and one batch remains. The 1e-9 keeps float noise such as
                // 2.0000000001 from rounding up to 3.
                int missing = (int) Math.ceil(want - 1e-9) - take(spare, amount.makes(),
                        (int) Math.ceil(want - 1e-9));
                units = missing <= 0 ? 0 : (int) Math.ceil((double) missing / amount.per());
            }
            if (units <= 0) {
                route.remove(i);
                firstKept &= i != 0;
                continue;
            }
            if (units != amount.units()) {
                route.set(i, recounted(step, units));
            }
            for (Plan.Use use : amount.uses()) {
                // For example, 3 smelts with coal at about 0.126 each need ceil(0.377) = 1 coal.
                int n = (int) Math.ceil(units * use.perUnit() - 1e-9);
                // A use counts as relied on when its kind or any alternative is carried; only such
                // needs can later become shortages.
                if (have(use.need()) > 0 || use.any().stream().anyMatch(other -> have(other) > 0)) {
                    relied.add(use.need());
                }
                if (!use.any().isEmpty()) {
                    // Any carried kind can fill the slot
                    kinds.put(use.need(), use.any());
                    // Multi-kind slots draw from the chosen kind's spare first, then from the
                    // others.
                    n -= take(spare, use.need(), n);
                    for (Need other : use.any()) {
                        n -= take(spare, other, n);
                    }
                }
                if (n > 0) {
                    // Charge the rest to a kind the route makes, if there is one
                    Need from = use.need();
                    // A remainder that the chosen kind cannot cover is charged to any alternative
                    // that a route step makes, so that step is kept.
                    if (!made.contains(from)) {
                        from = use.any().stream().filter(made::contains).findFirst().orElse(from);
                    }
                    wanted.merge(from, (double) n, Double::sum);
                }
            }
        }

        // Wanted but not made by the route, and planned on being carried: that is a shortage
        for (var want : wanted.entrySet()) {
            Need need = want.getKey();
            int n = (int) Math.ceil(want.getValue() - 1e-9) - take(spare, need,
                    (int) Math.ceil(want.getValue() - 1e-9));
            // A shortage is wanted, not made by any step, not covered by what is spare, and was
            // counted on from the inventory.
            if (n > 0 && !made.contains(need) && relied.contains(need)) {
                shortages.merge(need, n, Integer::sum);
            }
        }

        if (route.isEmpty()) {
            return new Counted(option, Map.of(), spare, kinds);
        }
        // Keep the original first step's targets and explanation if it is still first
        Plan.Step original = option.step();
        Plan.Step first = route.getFirst();
        // When the first step survived, the rebuilt one keeps the incoming step's targets, arrow,
        // dimension, readiness and explanation, with its own new text and amount.
        if (firstKept) {
            first = sameWhy(new Plan.Step(first.text(), original.blocks(), original.entities(),
                    original.arrow(), original.dimension(), original.ready(), false, first.amount()), original);
        }
        List<Plan.Step> rest = List.copyOf(route.subList(1, Math.min(route.size(), ROUTE_MAX)));
        return new Counted(new Option(option.seconds(), first, false, rest, option.setup()), shortages, spare, kinds);
    }

    /**
     * Takes at most what is there and never goes below zero: asking for 5 with 3 spare takes 3 and
     * leaves 0, and a negative request takes nothing.
     */
    private static int take(Map<Need, Integer> spare, Need need, int n) {
        int have = spare.getOrDefault(need, 0);
        int took = Math.max(0, Math.min(have, n));
        if (took > 0) {
            spare.put(need, have - took);
        }
        return took;
    }

    /** A step's text with numbers and the "finding it" note stripped, for comparing steps. */
    static String key(Plan.Step step) {
        // The same form that prefer() receives and judged() compares, so a step still matches
        // after its counts change or once it is located.
        return step.plain().replace(" (finding it...)", "").replaceAll("\\d+", "#");
    }

    /**
     * Null clears the preference, so judged() and better() go back to plain costs.
     */
    void prefer(@Nullable String stepKey) {
        preferred = stepKey;
    }

    /**
     * Adds both costs and joins both routes, with no reason and no final step; if either side is
     * impossible, the result is impossible.
     */
    private static Option add(Option left, Option right) {
        if (left.possible() && right.possible()) {
            return chain(left.seconds() + right.seconds(), null, null, left, right);
        }
        return Option.IMPOSSIBLE;
    }

    // ---- What to aim at when nothing precise can be found ----------------------------------

    private String explore(Square square, Square.Mode mode) {
        String name = square.displayName().getString();
        String y = yLevel(square.id().getPath());
        String tail = y != null ? " (" + y + ")" : "";
        return switch (square.kind()) {
            case ITEM, POTION -> {
                Need need = square.kind() == Square.Kind.POTION ? potionNeed(square) : Need.of(square.item());
                String how = need == null ? null : howToGet(need, 0);
                // For mining or touching, the text first asks the player to look for the block and
                // then offers placing their own.
                if (mode != Square.Mode.OBTAIN) {
                    String verb = mode == Square.Mode.MINE ? "break" : "touch";
                    yield "Looking for " + name + " to " + verb + tail
                            + (how != null ? ". Or place your own: " + lower(how) : "");
                }
                yield (how != null ? how : "Looking for " + name + "...") + tail;
            }
            case MOB -> {
                Where where = where(square.entityType());
                yield "Looking for " + withArticle(name)
                        + (where != null ? " (" + where.label() + ")" : "") + "...";
            }
            case BIOME -> "Looking for the nearest " + name + "...";
            case EFFECT -> {
                List<String> sources = new ArrayList<>();
                for (Knowledge.EffectSource source : knowledge.effectSources(square.effect())) {
                    String text = switch (source) {
                        case Knowledge.Consume consume -> (Need.isPotionItem(consume.need().item()) ? "drink " : "eat ") + consume.need().name();
                        case Knowledge.CraftedConsume crafted -> "eat a suspicious stew";
                        case Knowledge.MobHit hit -> "get hit by " + withArticle(hit.type().getDescription().getString());
                        case Knowledge.Tip tip -> lower(tip.text());
                    };
                    if (!sources.contains(text) && sources.size() < 3) {
                        sources.add(text);
                    }
                }
                yield sources.isEmpty() ? "Looking for a way to get " + name + "..."
                        : "To get " + name + ": " + String.join(", or ", sources);
            }
        };
    }

    /**
     * The first registered potion whose name matches, as a Need for the square's item; null when
     * none does.
     */
    private @Nullable Need potionNeed(Square square) {
        for (var potion : level.registryAccess().lookupOrThrow(Registries.POTION).listElements().toList()) {
            if (potion.value().name().equals(square.potionName())) {
                return Need.potion(square.item(), potion);
            }
        }
        return null;
    }

    /**
     * Lowercases only the first character, so names inside the text keep their capitals; an empty
     * string stays empty.
     */
    private static String lower(String text) {
        return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * How to get an item, in words, for when nothing was planned: a recipe and/or where it
     * comes from.
     */
    private @Nullable String howToGet(Need need, int depth) {
        List<String> sources = sources(need);
        String own = need.name();
        boolean natural = sources.remove(own);
        // With an easy source, only recipes of easy inputs are worth mentioning
        boolean easy = natural || sources.stream().anyMatch(text -> !text.startsWith("rarely")
                && !text.startsWith("Silk") && !text.endsWith("chests"));
        String recipe = recipeText(need, depth, easy);
        if (natural) {
            if (recipe != null) {
                return depth > 0 ? recipe : recipe + ". Or find and break " + own;
            }
            String place = placeOf(Block.byItem(need.item()));
            return depth > 0 ? own + place : "Find and break " + own + place
                    + (sources.isEmpty() ? "" : ". Or get it from: " + String.join(" or ", sources.subList(0, Math.min(2, sources.size()))));
        }
        if (recipe != null && !sources.isEmpty() && depth == 0) {
            return recipe + ". Or get it from: " + String.join(" or ", sources.subList(0, Math.min(3, sources.size())));
        }
        if (recipe != null) {
            return recipe;
        }
        if (!sources.isEmpty()) {
            return (depth == 0 ? "Get it from: " : "") + String.join(" or ", sources.subList(0, Math.min(4, sources.size())));
        }
        return natural ? (depth == 0 ? "Find and break " : "") + own : null;
    }

    /** Sources for items the loot and recipe data don't describe, keyed by item path. */
    private static final Map<String, String> HINTS = Map.ofEntries(
            Map.entry("apple", "rarely from Oak or Dark Oak Leaves (break them or let them decay)"),
            Map.entry("blue_egg", "cold-biome (blue) chickens laying them"),
            Map.entry("brown_egg", "warm-biome (brown) chickens laying them"),
            Map.entry("trident", "rarely from Drowned that hold one"),
            Map.entry("goat_horn", "a Goat ramming into stone, logs or ore"),
            Map.entry("nether_star", "the Wither (build it: 4 Soul Sand in a T with 3 Wither Skeleton Skulls on top)"),
            Map.entry("dragon_breath", "a Glass Bottle on the Ender Dragon's breath cloud (in the End)"),
            Map.entry("experience_bottle", "trading with a Cleric villager"),
            Map.entry("glow_berries", "Cave Vines with berries in lush caves"),
            Map.entry("glow_lichen", "Shears on Glow Lichen"),
            Map.entry("large_fern", "Shears on a Large Fern"),
            Map.entry("tall_grass", "Shears on Tall Grass"),
            Map.entry("sculk_vein", "Silk Touch on a Sculk Vein (deep dark)"),
            Map.entry("turtle_scute", "baby turtles growing up"),
            Map.entry("written_book", "signing a Book and Quill"),
            Map.entry("filled_map", "using an Empty Map"),
            Map.entry("firework_star", "crafting Gunpowder with a Dye"),
            Map.entry("pitcher_pod", "Sniffers digging"),
            Map.entry("sulfur_cube_bucket", "a Bucket on a Sulfur Cube"),
            Map.entry("chainmail_helmet", "trading with an Armorer villager"),
            Map.entry("chainmail_chestplate", "trading with an Armorer villager"),
            Map.entry("chainmail_leggings", "trading with an Armorer villager"),
            Map.entry("chainmail_boots", "trading with an Armorer villager"),
            Map.entry("ominous_bottle", "Raid captains (Pillagers with a banner)"),
            Map.entry("elytra", "item frames on End City ships"),
            Map.entry("flow_pottery_sherd", "trial chamber vaults and decorated pots"),
            Map.entry("guster_pottery_sherd", "trial chamber vaults and decorated pots"),
            Map.entry("scrape_pottery_sherd", "ominous trial chamber vaults"),
            Map.entry("mourner_pottery_sherd", "brushing suspicious gravel in trail ruins (rare)"),
            Map.entry("globe_banner_pattern", "trading with a Cartographer villager"));

    /** Where a block is found, as " (in ...)", or empty if unknown. */
    private String placeOf(Block block) {
        if (block == Blocks.AIR) return "";
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        String[] structures = BLOCK_STRUCTURES.get(path);
        if (structures != null) {
            var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            var structure = registry.get(Identifier.withDefaultNamespace(structures[0]));
            if (structure.isPresent()) return " (in " + structureName(structure.get()) + ")";
        }
        Set<Holder<Biome>> biomes = biomesFor(block);
        if (biomes.isEmpty()) return "";
        ResourceKey<Level> dim = dimensionOf(biomes.iterator().next());
        if (!dim.equals(Level.OVERWORLD)) return " (in the " + dimensionName(dim) + ")";
        return biomes.size() <= 2 ? " (in " + String.join(" or ", biomes.stream()
                .map(Solver::biomeName).toList()) + ")" : "";
    }

    /** Every known source of an item, in words, common ones first. */
    private List<String> sources(Need need) {
        List<String> sources = new ArrayList<>();
        Item item = need.item();
        Consumer<String> add = text -> {
            if (!sources.contains(text) && !text.startsWith("Potted ")) {
                sources.add(text);
            }
        };
        if (need.potion() == null) {
            for (Knowledge.BlockDrop drop : knowledge.blockDrops.getOrDefault(item, List.of())) {
                String block = drop.block().getName().getString();
                if (drop.silk()) {
                    add.accept("Silk Touch on " + block);
                    continue;
                }
                if (drop.shears()) {
                    add.accept("Shears on " + block);
                    continue;
                }
                String place = placeOf(drop.block());
                // A drop rate of 10% or more names the block plainly; lower rates are marked as
                // rare.
                add.accept(drop.perBreak() >= 0.1 ? block + place : "rarely from " + block + place);
            }
            for (Knowledge.MobDrop drop : knowledge.mobDrops.getOrDefault(item, List.of())) {
                String mob = plural(drop.type().getDescription().getString());
                add.accept(drop.perKill() >= 0.1 ? mob : "rarely from " + mob);
            }
            for (Use use : uses().getOrDefault(item, List.of())) {
                String target = use.mob() != null ? withArticle(use.mob().getDescription().getString())
                        : use.block().getName().getString();
                add.accept(use.tools().isEmpty() ? target
                        : withArticle(Need.of(use.tools().getFirst()).name()) + " on " + target);
            }
        }
        for (Knowledge.Trade trade : knowledge.trades.getOrDefault(item, List.of())) {
            if (need.matches(trade.gives().stack())) {
                String job = trade.profession().unwrapKey()
                        .map(key -> Component.translatable("entity.minecraft.villager."
                                + key.identifier().getPath()).getString())
                        .orElse("villager");
                add.accept("trading with a " + job + " villager");
            }
        }
        if (need.potion() == null && knowledge.fishing.getOrDefault(item, 0.0) > 0) {
            add.accept("fishing");
        }
        if (need.potion() == null && knowledge.barter.getOrDefault(item, 0.0) > 0) {
            add.accept("bartering gold with Piglins");
        }
        if (need.potion() == null) {
            String hint = HINTS.get(BuiltInRegistries.ITEM.getKey(item).getPath());
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            // Music discs and explorer-style maps without their own hint get general ones.
            if (hint == null && path.startsWith("music_disc_")) {
                hint = "a Creeper killed by a Skeleton's arrow";
            }
            if (hint == null && path.endsWith("_map") && !path.equals("filled_map")) {
                hint = "trading with a Cartographer villager";
            }
            if (hint != null) {
                add.accept(hint);
            }
            for (String place : knowledge.foundLoot.getOrDefault(item, List.of())) {
                add.accept(place);
            }
        }
        sources.sort(Comparator.comparingInt(text ->
                text.startsWith("rarely") || text.startsWith("Silk") ? 1 : 0));
        return sources;
    }

    /** How hard a recipe's inputs are to get; lower is easier. */
    private int recipeEffort(Knowledge.Recipe recipe) {
        int effort = 0;
        for (List<Need> slot : recipe.slots()) {
            if (slot.isEmpty()) {
                return Integer.MAX_VALUE / 2;
            }
            Need input = slot.getFirst();
            if (have(input) > 0) {
                continue;
            }
            // Inputs that drop from blocks or mobs count as easier than ones that must be crafted
            boolean common = input.potion() == null && (knowledge.blockDrops.getOrDefault(input.item(), List.of()).stream()
                    .anyMatch(d -> !d.silk() && d.perBreak() >= 0.1)
                    || knowledge.mobDrops.getOrDefault(input.item(), List.of()).stream().anyMatch(d -> d.perKill() >= 0.1));
            effort += common ? 1 : (knowledge.recipes.containsKey(input) ? 2 : 4);
        }
        return effort;
    }

    /**
     * A one-input recipe that undoes another (such as a block back into its items) is only
     * worth trying when its input is carried or nearby.
     */
    private boolean worthUndoing(Need need, Knowledge.Recipe recipe) {
        if (recipe.slots().size() != 1 || recipe.out() <= 1 || !undoesCached(need, recipe)) {
            return true;
        }
        for (List<Need> slot : recipe.slots()) {
            for (Need input : slot) {
                Block block = Block.byItem(input.item());
                if (have(input) > 0 || (block != Blocks.AIR && !world.nearest(block).isEmpty())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cache for undoes(), keyed by recipe identity only.
     */
    private final Map<Knowledge.Recipe, Boolean> undoing = new IdentityHashMap<>();

    private boolean undoesCached(Need need, Knowledge.Recipe recipe) {
        return undoing.computeIfAbsent(recipe, r -> undoes(need, r));
    }

    /** Whether every input of the recipe can itself be made from the need. */
    private boolean undoes(Need need, Knowledge.Recipe recipe) {
        for (List<Need> slot : recipe.slots()) {
            boolean back = false;
            for (Knowledge.Recipe other : knowledge.recipes.getOrDefault(slot.getFirst(), List.of())) {
                if (other.slots().stream().anyMatch(s -> s.contains(need))) {
                    back = true;
                    break;
                }
            }
            if (!back) {
                return false;
            }
        }
        return true;
    }

    /**
     * The easiest recipe for a need, in words, with how to get its first missing input
     * up to two levels deep.
     */
    private @Nullable String recipeText(Need need, int depth, boolean easy) {
        List<Knowledge.Recipe> recipes = new ArrayList<>(knowledge.recipes.getOrDefault(need, List.of()));
        recipes.sort(Comparator.comparingInt(this::recipeEffort));
        for (Knowledge.Recipe recipe : recipes) {
            if (recipe.slots().isEmpty() || recipe.slots().stream().anyMatch(List::isEmpty) || undoes(need, recipe)
                    || easy && recipeEffort(recipe) >= 4 * recipe.slots().size()) {
                continue;
            }
            Map<Need, Integer> counts = new LinkedHashMap<>();
            for (List<Need> slot : recipe.slots()) {
                counts.merge(slot.getFirst(), 1, Integer::sum);
            }
            List<String> inputs = new ArrayList<>();
            Need lacking = null;
            for (var entry : counts.entrySet()) {
                // Inputs are named by each slot's first alternative, with repeats counted: "2x
                // Stick + 3x Cobblestone".
                inputs.add((entry.getValue() > 1 ? entry.getValue() + "x " : "") + entry.getKey().name());
                if (lacking == null && have(entry.getKey()) < entry.getValue()) {
                    lacking = entry.getKey();
                }
            }
            String verb = switch (recipe.station()) {
                case FURNACE -> "Smelt it from ";
                case BREWING -> "Brew it from ";
                case STONECUTTER -> "Cut it from ";
                case WATER -> "Fill it from ";
                case SMITHING -> "Upgrade it from ";
                default -> "Make it from ";
            };
            String where = switch (recipe.station()) {
                case FURNACE -> " (in a furnace)";
                case BREWING -> " (in a brewing stand)";
                case STONECUTTER -> " (at a stonecutter)";
                case TABLE -> " (at a crafting table)";
                case SMITHING -> " (at a smithing table)";
                default -> "";
            };
            String text = (depth == 0 ? verb : lower(verb)) + String.join(" + ", inputs) + where;
            if (lacking != null && depth < 2) {
                String deeper = howToGet(lacking, depth + 1);
                if (deeper != null && !deeper.equals(lacking.name())) {
                    text += "; " + lacking.name() + ": " + deeper;
                }
            }
            return text;
        }
        return null;
    }

    // ---- Spelling --------------------------------------------------------------------

    private static String withArticle(String name) {
        // Chooses "an" or "a" by the first letter alone, so "Eye of Ender" gets "an".
        return (!name.isEmpty() && "AEIOUaeiou".indexOf(name.charAt(0)) >= 0 ? "an " : "a ") + name;
    }

    /**
     * Handles a few patterns in order: fish, sheep, squid, cod and salmon names stay the same;
     * "Enderman" becomes "Endermen", "Wolf" "Wolves", "Fox" "Foxes", "Bunny" "Bunnies". Anything
     * else gets an "s", so "Allay" becomes "Allays".
     */
    private static String plural(String name) {
        if (name.endsWith("fish") || name.endsWith("Sheep") || name.endsWith("Squid") || name.endsWith("Cod")
                || name.endsWith("Salmon")) {
            return name;
        }
        if (name.endsWith("man")) {
            return name.substring(0, name.length() - 3) + "men";
        }
        if (name.endsWith("Wolf")) {
            return name.substring(0, name.length() - 1) + "ves";
        }
        if (name.endsWith("s") || name.endsWith("sh") || name.endsWith("ch") || name.endsWith("x")) {
            return name + "es";
        }
        if (name.endsWith("y") && name.length() > 1 && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        return name + "s";
    }

    /** Where an ore or similar block is most common, or null. */
    private static @Nullable String yLevel(String id) {
        if (id.contains("diamond")) {
            return "most common at Y -59";
        }
        if (id.contains("redstone")) {
            return "most common at Y -59";
        }
        if (id.contains("lapis")) {
            return "most common at Y 0";
        }
        if (id.contains("gold") && !id.contains("nether")) {
            return "most common at Y -16 (and anywhere in badlands)";
        }
        if (id.contains("iron")) {
            return "most common at Y 16 (and Y 232 in mountains)";
        }
        if (id.contains("copper")) {
            return "most common at Y 48 (lots in dripstone caves)";
        }
        if (id.contains("coal")) {
            return "most common at Y 96";
        }
        if (id.contains("emerald")) {
            return "only in mountains, most common at Y 232";
        }
        if (id.contains("quartz") || id.contains("nether_gold")) {
            return "anywhere in the Nether";
        }
        if (id.contains("ancient_debris") || id.contains("netherite")) {
            return "Nether, most common at Y 15";
        }
        if (id.contains("amethyst")) {
            return "geodes, usually around Y 0 to Y 30";
        }
        if (id.contains("deepslate")) {
            return "below Y 0";
        }
        return null;
    }

    /**
     * Uses the translation key "biome.<namespace>.<path>". A holder with no key gives "that
     * biome".
     */
    private static String biomeName(Holder<Biome> biome) {
        return biome.unwrapKey()
                .map(key -> Component.translatable("biome." + key.identifier().getNamespace() + "."
                        + key.identifier().getPath()).getString())
                .orElse("that biome");
    }

    /**
     * Every village or bastion variant shares one name, a few structures have fixed names, and the
     * rest become "a" plus the id with underscores as spaces, such as "a desert pyramid".
     */
    private static String structureName(Holder<Structure> structure) {
        String path = structure.unwrapKey().map(key -> key.identifier().getPath()).orElse("a structure");
        if (path.startsWith("village")) {
            return "a village";
        }
        if (path.startsWith("bastion")) {
            return "a bastion";
        }
        return switch (path) {
            case "fortress" -> "a Nether fortress";
            case "monument" -> "an ocean monument";
            case "mansion" -> "a woodland mansion";
            case "swamp_hut" -> "a witch hut";
            case "end_city" -> "an End city";
            case "stronghold" -> "the stronghold";
            case "ancient_city" -> "an ancient city";
            case "trial_chambers" -> "trial chambers";
            case "pillager_outpost" -> "a pillager outpost";
            default -> "a " + path.replace('_', ' ');
        };
    }

    /**
     * Any dimension other than the Nether and the End is called the Overworld.
     */
    private static String dimensionName(ResourceKey<Level> dimension) {
        return dimension == Level.NETHER ? "Nether" : dimension == Level.END ? "End" : "Overworld";
    }
}
