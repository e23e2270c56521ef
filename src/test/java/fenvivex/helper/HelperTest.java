package fenvivex.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import fenvivex.Loaded;
import fenvivex.match.ActiveMatch;
import fenvivex.match.TestWorld;
import fenvivex.square.Board;
import fenvivex.square.Difficulty;
import fenvivex.square.Pool;
import fenvivex.square.Scoring;
import fenvivex.square.Square;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The helper as FenviVex.onInitialize registers it, run by the stand-in server's ticks over a world the test builds. */
class HelperTest {
    static {
        Loaded.init();
    }

    /**
     * JUnit makes a fresh instance per test, so each test gets its own world.
     */
    private final TestWorld w = new TestWorld(TestWorld.WORLD);

    HelperTest() {
        w.server.getPlayerList().setViewDistance(2);
    }

    @AfterEach
    void stop() {
        // The match and the helper flag outlive the server, so both are cleared too.
        w.server.stopServer();
        ActiveMatch.set(null);
        Helper.setEnabled(false);
    }

    static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(mc(path));
    }

    /** A loot table giving one of the item per roll. */
    static void table(TestWorld w, String path, ContextKeySet params, String drop) {
        // A single pool with one roll and one entry of one item.
        w.server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).register(mc(path),
                new LootTable(params, List.of(new LootTable.Pool(1, List.of(new LootTable.Entry(item(drop), 1, 1, 1))))));
    }

    static BlockPos place(TestWorld w, String block, int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        w.level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.getValue(mc(block)).defaultBlockState());
        return pos;
    }

    /** An untimed match, playing, on these ITEM squares to obtain. */
    private ActiveMatch playing(String... items) {
        // Smallest square board that holds them: 4 items give 2×2, 1 gives 1×1.
        int size = (int) Math.ceil(Math.sqrt(items.length));
        ActiveMatch m = ActiveMatch.endless("h", TestWorld.WORLD, 1, Board.newSeed(), size, false, "Alex", 0, false);
        int[] board = Arrays.stream(items).mapToInt(HelperTest::square).toArray();
        Square.Mode[] modes = new Square.Mode[board.length];
        Arrays.fill(modes, Square.Mode.OBTAIN);
        int[] owners = new int[board.length];
        Arrays.fill(owners, ActiveMatch.NOBODY);
        m.restoreEndless(board, modes, owners, 0, 0, 0);
        // Countdown in the past, so the match is already playing.
        m.startCountdown(System.currentTimeMillis() - 1);
        ActiveMatch.set(m);
        return m;
    }

    private static int square(String item) {
        List<Square> pool = Pool.squares();
        for (int i = 0; i < pool.size(); i++)
            if (pool.get(i).kind() == Square.Kind.ITEM && pool.get(i).id().equals(mc(item))) return i;
        // Only ITEM squares count; anything else not found throws.
        throw new IllegalArgumentException(item);
    }

    private Plan planned(Predicate<Plan> done) {
        Helper.setEnabled(true);
        // Up to 600 server ticks for a plan on a real square, square ≥ 0, that done accepts.
        for (int tick = 0; tick < 600; tick++) {
            w.server.tickServer();
            Plan plan = Helper.plan();
            if (plan != null && plan.square() >= 0 && done.test(plan)) return plan;
        }
        return fail("no plan: " + Helper.plan());
    }

    @Test
    void nearbyBlockIsMinedThenOwnedSquareIsSkippedForTheExploreHint() {
        // Dirt is placed nearby; nothing in the world yields bone.
        ActiveMatch m = playing("dirt", "bone", "bone", "bone");
        BlockPos dirt = place(w, "dirt", 3, 0);
        // Without this table mining dirt drops nothing, so no plan would mine it.
        table(w, "blocks/dirt", LootContextParamSets.BLOCK, "dirt");
        Plan plan = planned(p -> true);
        assertEquals(0, plan.square());
        assertEquals("Mine Dirt", plan.step().text());
        assertEquals(List.of(dirt), plan.step().blocks());
        // Once square 0 is owned, only bone is left, which nothing nearby gives.
        m.setOwner(0, 0);
        plan = planned(p -> p.square() != 0);
        assertTrue(plan.searching());
        assertEquals("Looking for Bone...", plan.step().text());
    }

    @Test
    void recipeFromNearbyBlockGathersThenCrafts() {
        playing("oak_planks");
        BlockPos log = place(w, "oak_log", 0, 4);
        table(w, "blocks/oak_log", LootContextParamSets.BLOCK, "oak_log");
        // One log makes four planks, so the plan gathers a log, then crafts.
        w.server.getRecipeManager().add(mc("oak_planks"),
                new ShapelessRecipe(List.of(Ingredient.of(item("oak_log"))), new ItemStackTemplate(item("oak_planks"), 4)));
        Plan plan = planned(p -> true);
        assertEquals("Mine Oak Log → to make Oak Planks", plan.step().text());
        assertEquals(List.of(log), plan.step().blocks());
        assertEquals(List.of("Craft 4x Oak Planks from Oak Log in your inventory's crafting grid"), plan.next());
    }

    @Test
    void mobWithLootTableIsKilledAndServerStopClears() {
        playing("rotten_flesh");
        @SuppressWarnings("unchecked")
        Mob zombie = new Mob((EntityType<Mob>) BuiltInRegistries.ENTITY_TYPE.getValue(mc("zombie")), w.level);
        zombie.setPos(6, 64, 6);
        w.level.addFreshEntity(zombie);
        table(w, "entities/zombie", LootContextParamSets.ENTITY, "rotten_flesh");
        Plan plan = planned(p -> true);
        assertEquals("Kill the Zombie for Rotten Flesh", plan.step().text());
        assertEquals(List.of(zombie.getId()), plan.step().entities());
        // Stopping the server must clear both the plan and the world index.
        w.server.stopServer();
        assertNull(Helper.plan());
        assertNull(WorldIndex.snapshot());
    }

    @Test
    void sameMatchInAWorldOpenedAgainIsPlannedRightAway() {
        playing("dirt");
        place(w, "dirt", 3, 0);
        table(w, "blocks/dirt", LootContextParamSets.BLOCK, "dirt");
        planned(p -> true);
        for (int tick = 0; tick < 700; tick++) w.server.tickServer();
        w.server.stopServer();
        // The same world name again, and the match from before is still set.
        TestWorld again = new TestWorld(TestWorld.WORLD);
        again.server.getPlayerList().setViewDistance(2);
        BlockPos dirt = place(again, "dirt", 3, 0);
        table(again, "blocks/dirt", LootContextParamSets.BLOCK, "dirt");
        // Stops as soon as a plan for a real square appears.
        for (int tick = 0; tick < 600 && (Helper.plan() == null || Helper.plan().square() < 0); tick++) again.server.tickServer();
        assertNotNull(Helper.plan(), "the same match is planned again from the reopened world's first ticks");
        assertEquals(List.of(dirt), Helper.plan().step().blocks());
    }

    @Test
    void endFromTheNetherGoesBackThroughAPortalToTheStronghold() throws InterruptedException {
        ActiveMatch m = ActiveMatch.endless("h", TestWorld.WORLD, 1, Board.newSeed(), 1, false, "Alex", 0, false);
        List<Square> pool = Pool.squares();
        int end = 0;
        while (pool.get(end).kind() != Square.Kind.BIOME || !pool.get(end).id().equals(mc("the_end"))) end++;
        m.restoreEndless(new int[] {end}, new Square.Mode[] {Square.Mode.OBTAIN}, new int[] {ActiveMatch.NOBODY}, 0, 0, 0);
        m.startCountdown(System.currentTimeMillis() - 1);
        ActiveMatch.set(m);
        var biomes = w.server.registryAccess().lookupOrThrow(Registries.BIOME);
        // The_end is tagged IS_END so the End square can be matched to it.
        biomes.tag(BiomeTags.IS_END, biomes.getValue(mc("the_end")));
        var structures = w.server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Holder<Structure> stronghold = structures.register(mc("stronghold"),
                new Structure(HolderSet.direct(biomes.get(mc("plains")).orElseThrow()), Map.of()));
        // Tagged so eyes of ender lead to it.
        structures.tag(StructureTags.EYE_OF_ENDER_LOCATED, stronghold.value());
        ConcentricRingsStructurePlacement rings = new ConcentricRingsStructurePlacement();
        w.level.getChunkSource().getGeneratorState().place(stronghold, rings);
        // Chunk 50 starts at block x 800 (50 × 16).
        w.level.getChunkSource().getGeneratorState().ring(rings, List.of(new ChunkPos(50, 0)));
        // In the Nether at x 100, which is x 800 in the Overworld, beside the stronghold at x 808.
        ServerLevel nether = new ServerLevel(w.server, Level.NETHER);
        ServerPlayer me = new ServerPlayer(w.server, nether, UUID.randomUUID());
        me.setPos(100.5, 64, 0.5);
        nether.addFreshEntity(me);
        w.server.getPlayerList().getPlayers().addFirst(me);
        // Twelve eyes, one per frame of an End portal.
        me.getInventory().add(new ItemStack(Items.ENDER_EYE, 12));
        // A portal three blocks east of the player.
        nether.setBlockAndUpdate(new BlockPos(103, 64, 0), Blocks.NETHER_PORTAL.defaultBlockState());
        // Up to 500 × 10 ms, 5 s, for the stronghold lookup to give a place instead of null.
        for (int i = 0; i < 500 && Locator.structure(w.server, Level.OVERWORLD, Set.of(stronghold), new BlockPos(800, 64, 0)) == null; i++)
            Thread.sleep(10);
        Plan plan = planned(p -> true);
        assertEquals("Go through the Nether portal to the Overworld", plan.step().text());
        assertEquals(List.of("Go to the stronghold and fill the End portal"), plan.next());
    }

    /** A timed solo match on one ITEM square to obtain, waiting for its clock. */
    private static ActiveMatch waiting() {
        // Rerolls until square 0 is an ITEM to obtain; there is no limit on tries.
        while (true) {
            ActiveMatch m = ActiveMatch.solo("s", TestWorld.WORLD, 1, Board.newSeed(), 1, false, "Alex", 0, false);
            if (m.square(0).kind() == Square.Kind.ITEM && m.mode(0) == Square.Mode.OBTAIN) {
                ActiveMatch.set(m);
                return m;
            }
        }
    }

    @Test
    void spawnCheckSetsTheSoloClockFromItsPlan() throws InterruptedException {
        ActiveMatch m = waiting();
        place(w, "bedrock", 2, 2);
        // At most 15 s of ticks for the spawn check to set the clock.
        long until = System.currentTimeMillis() + 15_000;
        while (!m.clockReady() && System.currentTimeMillis() < until) {
            w.server.tickServer();
            Thread.sleep(20);
        }
        // Nothing in this world reaches the square, so the plan counts it at 1.25 tiers plus the walk between squares.
        double minutes = (Difficulty.of(m.difficulty(0)).minutes * 60 * 1.25 + 25) / 60;
        assertEquals(Scoring.soloClockMillis(m.layout, m.toWin(), minutes), m.timeLimitMillis);
        // The clock is set, yet the match waits.
        assertEquals(ActiveMatch.Phase.WAITING, m.phase());
    }

    @Test
    void spawnCheckThatCantRunFallsBackToTheDifficultyClock() {
        ActiveMatch m = waiting();
        // A player with no level, first in the list, so the spawn check can't run.
        w.server.getPlayerList().getPlayers().addFirst(new ServerPlayer(w.server, null, UUID.randomUUID()));
        w.server.tickServer();
        assertTrue(m.clockReady());
        assertEquals(Scoring.soloTimeLimitMillis(m.layout, m.toWin()), m.timeLimitMillis);
    }
}
