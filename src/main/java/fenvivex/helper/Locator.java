package fenvivex.helper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import fenvivex.FenviVex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.jspecify.annotations.Nullable;

/**
 * Finds the nearest biomes and structures without blocking the game thread. Each search runs on a background thread and its answer is
 * cached per dimension and target until the player moves far enough from where it was asked; callers get the cached answer, or null
 * until the first search finishes.
 *
 * <p>Answers are kept in memory only and cleared by {@link #reset()}.
 */
public final class Locator {
    private Locator() {}

    /** Far biome search radius in blocks, used when nothing was found nearby. */
    private static final int FAR_BIOME_RADIUS = 16000;
    /** Structure search radius in chunks. */
    private static final int STRUCTURE_RADIUS_CHUNKS = 100;
    /** Far structure search radius in chunks, used when nothing was found nearby. */
    private static final int FAR_STRUCTURE_RADIUS_CHUNKS = 400;

    /**
     * One search's answer: {@code pos} null means nothing was found within reach.
     */
    public record Found(@Nullable BlockPos pos, BlockPos from, long atMillis) {}

    private record Key(ResourceKey<Level> dimension, String what, int resets) {}

    private static final Map<Key, Found> FOUND = new ConcurrentHashMap<>();
    private static final Set<Key> PENDING = ConcurrentHashMap.newKeySet();
    /** Resets so far; in every key, so a search still running at a reset can't answer for the new world. */
    private static volatile int resets;

    private static final ExecutorService STRUCTURES = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "Bingo helper structure search");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private static final ExecutorService BIOMES = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "Bingo helper biome search");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    public static void reset() {
        resets++;
        FOUND.clear();
        PENDING.clear();
    }

    /** Nothing to do per tick: searches run on their own threads. */
    public static void tick() {}

    /**
     * The nearest of the given biomes to {@code from}, from the cache. A missing or stale answer starts a background search (6400 blocks,
     * then FAR_BIOME_RADIUS), and the old answer, if any, is returned meanwhile. Null if the dimension isn't loaded.
     */
    public static @Nullable Found biome(
            MinecraftServer server, ResourceKey<Level> dimension, Set<Holder<Biome>> wanted, BlockPos from) {
        String what = "biome:"
                + wanted.stream()
                        .map(Holder::getRegisteredName)
                        .sorted()
                        .collect(Collectors.joining(","));
        var key = new Key(dimension, what, resets);
        var found = FOUND.get(key);
        // PENDING.add returns false when a search for this key is already queued, so each key has
        // at most one search in flight. On a miss, null is returned until that search writes to
        // FOUND.
        if ((found == null || stale(found, from)) && PENDING.add(key)) {
            var level = server.getLevel(dimension);
            // The pending mark is removed here because no task was queued to clear it in its
            // finally block.
            if (level == null) {
                PENDING.remove(key);
                return null;
            }
            var start = from.immutable();
            BIOMES.execute(() -> {
                try {
                    // The narrower search runs first, with a 6400-block radius and 32-block steps.
                    // Only if it finds nothing does the search widen to FAR_BIOME_RADIUS with
                    // coarser 64-block steps.
                    var near = level.findClosestBiome3d(wanted::contains, start, 6400, 32, 64);
                    if (near == null)
                        near = level.findClosestBiome3d(wanted::contains, start, FAR_BIOME_RADIUS, 64, 64);
                    FOUND.put(
                            key,
                            new Found(near == null ? null : near.getFirst(), start, System.currentTimeMillis()));
                } catch (Throwable e) {
                    FenviVex.LOGGER.debug("Helper: biome search failed", e);
                    FOUND.put(key, new Found(null, start, System.currentTimeMillis()));
                } finally {
                    PENDING.remove(key);
                }
            });
        }
        return found;
    }

    /**
     * The nearest of the given structures to {@code from}, from the cache. A missing or stale answer starts a background search
     * (STRUCTURE_RADIUS_CHUNKS, then FAR_STRUCTURE_RADIUS_CHUNKS), and the old answer, if any, is returned meanwhile.
     */
    public static @Nullable Found structure(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            Set<Holder<Structure>> structures,
            BlockPos from) {
        String what = "structure:"
                + structures.stream()
                        .map(Holder::getRegisteredName)
                        .sorted()
                        .collect(Collectors.joining(","));
        var key = new Key(dimension, what, resets);
        var found = FOUND.get(key);
        if ((found == null || stale(found, from)) && PENDING.add(key)) {
            var start = from.immutable();
            var level = server.getLevel(dimension);
            STRUCTURES.execute(() -> {
                try {
                    // Unlike biome(), a dimension that isn't loaded still queues a task, which
                    // caches the result as "nothing found" until the player moves far enough for
                    // it to go stale.
                    BlockPos near = level == null ? null : nearestStructure(level, structures, start, STRUCTURE_RADIUS_CHUNKS);
                    if (near == null && level != null)
                        near = nearestStructure(level, structures, start, FAR_STRUCTURE_RADIUS_CHUNKS);
                    FOUND.put(key, new Found(near, start, System.currentTimeMillis()));
                } catch (Throwable e) {
                    // A failed search is cached as "nothing found".
                    FenviVex.LOGGER.debug("Helper: structure search failed", e);
                    FOUND.put(key, new Found(null, start, System.currentTimeMillis()));
                } finally {
                    PENDING.remove(key);
                }
            });
        }
        return found;
    }

    // Heights at which a candidate chunk's biome is sampled.
    private static final int[] BIOME_CHECK_Y = {64, 0, -27};

    private static @Nullable BlockPos nearestStructure(
            ServerLevel level, Set<Holder<Structure>> structures, BlockPos from, int radius) {
        var state = level.getChunkSource().getGeneratorState();
        long seed = state.getLevelSeed();
        // Shifting right by 4 floors to the chunk index for negative coordinates as well. For
        // example, x = -1 becomes chunk -1.
        int fromCX = from.getX() >> 4, fromCZ = from.getZ() >> 4; // chunk-coordinate center
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (var holder : structures) {
            for (var placement : state.getPlacementsForStructure(holder)) {
                if (placement instanceof ConcentricRingsStructurePlacement rings) {
                    // Ring placements have a fixed list of positions: compare them all.
                    var positions = state.getRingPositionsFor(rings);
                    if (positions == null)
                        continue;
                    for (var pos : positions) {
                        var at = placement.getLocatePos(pos);
                        double dist = horizontal(at, from);
                        // radius is in chunks while dist is in blocks, hence the factor of 16.
                        if (dist < bestDist && dist <= radius * 16.0) {
                            best = at;
                            bestDist = dist;
                        }
                    }
                } else if (placement instanceof RandomSpreadStructurePlacement spread) {
                    // Walk rings of placement regions outward from the player, stopping once a ring can't be closer than the best so far.
                    int spacing = Math.max(1, spread.spacing());
                    int regionX = Math.floorDiv(fromCX, spacing);
                    int regionZ = Math.floorDiv(fromCZ, spacing);
                    // The ring count is radius / spacing + 1. For example, with a radius of 100
                    // and a spacing of 32, that is 4, so rings 0 through 4 are walked.
                    int maxRings = radius / spacing + 1;
                    for (int r = 0; r <= maxRings; r++) {
                        // Any placement in ring r lies at least (r-1) regions from the player's
                        // region. Once that distance already exceeds the best so far, outer rings
                        // cannot win.
                        if ((r - 1) * spacing * 16.0 > bestDist)
                            break; // no further placement can be closer
                        for (int dx = -r; dx <= r; dx++)
                            for (int dz = -r; dz <= r; dz++) {
                                // Only cells on the square ring's border are kept, so each region
                                // is visited once across all rings.
                                if (Math.max(Math.abs(dx), Math.abs(dz)) != r)
                                    continue; // only the new ring
                                var chunk = spread.getPotentialStructureChunk(seed, regionX + dx, regionZ + dz);
                                if (!spread.isStructureChunk(state, chunk.x(), chunk.z())
                                        || !biomeFits(level, holder, chunk))
                                    continue;
                                var at = placement.getLocatePos(chunk);
                                double dist = horizontal(at, from);
                                if (dist < bestDist && dist <= radius * 16.0) {
                                    best = at;
                                    bestDist = dist;
                                }
                            }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Whether the structure allows the biome at the chunk's middle at any of the sampled heights, so chunks where it can't generate
     * aren't reported.
     */
    private static boolean biomeFits(ServerLevel level, Holder<Structure> structure, ChunkPos chunk) {
        // Biomes are sampled in quart units (4 blocks), so block coordinates are converted first.
        int quartX = QuartPos.fromBlock(chunk.getMiddleBlockX());
        int quartZ = QuartPos.fromBlock(chunk.getMiddleBlockZ());
        for (int y : BIOME_CHECK_Y)
            if (structure.value()
                    .biomes()
                    .contains(level.getUncachedNoiseBiome(quartX, QuartPos.fromBlock(y), quartZ)))
                return true;
        return false;
    }

    private static double horizontal(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Whether no search is pending. */
    public static boolean idle() {
        return PENDING.isEmpty();
    }

    private static boolean stale(Found found, BlockPos from) {
        // An answer goes stale once the player is more than 512 blocks (Manhattan) from where it was asked.
        return found.from().distManhattan(from) > 512;
    }
}
