package fenvivex.helper;

import static fenvivex.helper.HelperTest.item;
import static fenvivex.helper.HelperTest.mc;
import static fenvivex.helper.HelperTest.place;
import static fenvivex.helper.HelperTest.table;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenvivex.match.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What Knowledge, WorldIndex and Locator learn and find from the stand-in server's data. */
class WorldKnowledgeTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and
     * player.
     */
    private final TestWorld w = new TestWorld(TestWorld.WORLD);

    WorldKnowledgeTest() {
        w.server.getPlayerList().setViewDistance(2);
    }

    /**
     * Knowledge, WorldIndex and Locator keep static state between calls; clearing it after every
     * test keeps one test's world out of the next.
     */
    @AfterEach
    void reset() {
        Knowledge.forget();
        WorldIndex.reset();
        Locator.reset();
    }

    @Test
    void knowledgeLearnsRecipesByResultWithTheirStationAndBlockDropsPerBreak() {
        Ingredient planks = Ingredient.of(item("oak_planks"));
        var recipes = w.server.getRecipeManager();
        // A 2x2 shape fits the inventory grid and is learned with the HAND station; the 3x3 chest
        // below needs TABLE.
        recipes.add(mc("crafting_table"), new ShapedRecipe(2, 2, Collections.nCopies(4, planks), new ItemStackTemplate(Items.CRAFTING_TABLE)));
        recipes.add(mc("chest"), new ShapedRecipe(3, 3, Collections.nCopies(8, planks), new ItemStackTemplate(item("chest"))));
        recipes.add(mc("iron_ingot"), new SmeltingRecipe(Ingredient.of(item("raw_iron")), new ItemStackTemplate(item("iron_ingot"))));
        // An anonymous cooking recipe that isn't a SmeltingRecipe, which is expected to be left
        // out of recipes.
        recipes.add(mc("cooked_beef_from_campfire"), new AbstractCookingRecipe(Ingredient.of(item("beef")),
                new ItemStackTemplate(item("cooked_beef"))) {});
        Block gravel = BuiltInRegistries.BLOCK.getValue(mc("gravel"));
        // blockDrops reads this blocks/gravel table; the assertions below expect it to give 2.0
        // gravel per break.
        w.server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).register(mc("blocks/gravel"),
                new LootTable(LootContextParamSets.BLOCK, List.of(new LootTable.Pool(1, List.of(new LootTable.Entry(item("gravel"), 1, 2, 2))))));

        Knowledge k = Knowledge.get(w.level, w.player);
        assertEquals(Knowledge.Station.HAND, k.recipes.get(Need.of(Items.CRAFTING_TABLE)).getFirst().station(), "2x2 fits the inventory grid");
        assertEquals(Knowledge.Station.TABLE, k.recipes.get(Need.of(item("chest"))).getFirst().station());
        assertEquals(Knowledge.Station.FURNACE, k.recipes.get(Need.of(item("iron_ingot"))).getFirst().station());
        assertNull(k.recipes.get(Need.of(item("cooked_beef"))), "campfire-style cooking is left out");
        // Water bottles are expected under the WATER station with no recipe added for them.
        assertEquals(Knowledge.Station.WATER, k.recipes.get(Need.potion(Items.POTION, Potions.WATER)).getFirst().station());
        Knowledge.BlockDrop drop = k.blockDrops.get(item("gravel")).getFirst();
        assertEquals(gravel, drop.block());
        assertEquals(2.0, drop.perBreak(), 1e-9, "two a break");
    }

    @Test
    void worldIndexKeepsTheSixNearestOfEachBlockAndWhatContainersHold() {
        // Placed farthest first, so the 1..6 order in the snapshot has to come from distance, not
        // placement order; the stones at 7 and 8 are dropped.
        for (int x = 8; x >= 1; x--) place(w, "stone", x, 0);
        BlockPos full = place(w, "chest", 0, 3), loot = place(w, "chest", 0, -3), unseeded = place(w, "chest", 0, 6);
        ChestBlockEntity chest = new ChestBlockEntity(full);
        chest.setItem(4, new ItemStack(item("apple"), 3));
        w.level.setBlockEntity(chest);
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, mc("chests/test"));
        table(w, "chests/test", LootContextParamSets.CHEST, "diamond");
        for (BlockPos pos : List.of(loot, unseeded)) {
            ChestBlockEntity rolled = new ChestBlockEntity(pos);
            // The chest rolled with 0 is the one expected to be missing from containers.
            rolled.setLootTable(key, pos == loot ? 42 : 0);
            w.level.setBlockEntity(rolled);
        }
        Knowledge k = Knowledge.get(w.level, w.player);
        // Capped at 50 ticks so an index that never finishes its pass fails the assertions instead
        // of hanging.
        for (int tick = 0; tick < 50 && !WorldIndex.fullPassDone(); tick++) WorldIndex.tick(w.level, w.player, k);

        WorldIndex.Snapshot world = WorldIndex.snapshot();
        assertEquals(List.of(1, 2, 3, 4, 5, 6), world.nearest(BuiltInRegistries.BLOCK.getValue(mc("stone"))).stream().map(BlockPos::getX).toList());
        assertEquals(2, world.containers().size(), "a loot chest without a seed can't be predicted");
        WorldIndex.Box held = world.containers().stream().filter(b -> b.pos().equals(full)).findFirst().orElseThrow();
        WorldIndex.Box predicted = world.containers().stream().filter(b -> b.pos().equals(loot)).findFirst().orElseThrow();
        assertFalse(held.predicted());
        assertEquals("3 minecraft:apple", held.items().getFirst().toString());
        assertTrue(predicted.predicted());
        assertEquals("1 minecraft:diamond", predicted.items().getFirst().toString());
    }

    /**
     * Locator answers in the background and returns null until it has a result; this polls up to
     * 500 times, 10 ms apart (about five seconds), and fail(...) returns so it can end the method.
     */
    private static Locator.Found await(java.util.function.Supplier<Locator.Found> ask) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Locator.Found found = ask.get();
            if (found != null) return found;
            Thread.sleep(10);
        }
        return fail("no answer");
    }

    @Test
    void locatorAnswersBiomeAndStructureSearchesFromTheGenerator() throws InterruptedException {
        var biomes = w.server.registryAccess().lookupOrThrow(Registries.BIOME);
        Holder<Biome> desert = biomes.get(mc("desert")).orElseThrow(), plains = biomes.get(mc("plains")).orElseThrow();
        w.level.getChunkSource().getGenerator().getBiomeSource().place(desert, 100, -5, 110, 5);
        BlockPos from = w.player.blockPosition();
        Locator.Found biome = await(() -> Locator.biome(w.server, Level.OVERWORLD, Set.of(desert), from));
        // The expected spot follows the locator's 32-block rings, not the placed region's own
        // edge.
        assertEquals(new BlockPos(416, 64, 0), biome.pos(), "the first 32-block ring reaching the desert");

        Holder<Structure> village = w.server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .register(mc("village_plains"), new Structure(HolderSet.direct(plains), Map.of()));
        RandomSpreadStructurePlacement spread = new RandomSpreadStructurePlacement(10, 4, 7);
        ChunkGeneratorStructureState state = w.level.getChunkSource().getGeneratorState();
        state.place(village, spread);
        Locator.Found found = await(() -> Locator.structure(w.server, Level.OVERWORLD, Set.of(village), from));
        BlockPos nearest = null;
        // Checks the 7x7 spread regions around the origin and keeps the position nearest 0,0
        // horizontally; the strict < keeps the first of any tie. The locator has to agree with it.
        for (int rx = -3; rx <= 3; rx++)
            for (int rz = -3; rz <= 3; rz++) {
                ChunkPos start = spread.getPotentialStructureChunk(state.getLevelSeed(), rx, rz);
                BlockPos at = spread.getLocatePos(start);
                if (nearest == null || Math.hypot(at.getX(), at.getZ()) < Math.hypot(nearest.getX(), nearest.getZ())) nearest = at;
            }
        assertEquals(nearest, found.pos());
    }
}
