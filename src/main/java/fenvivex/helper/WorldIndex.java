/*
 * Builds, a few milliseconds per server tick, an index of the blocks and containers around one
 * player: for each block type the six positions nearest a scan origin, plus the items in nearby
 * containers. Containers with a loot table get their loot predicted from the stored seed. tick
 * walks the chunks within view distance nearest-first and publishes merged partial results into a
 * volatile Snapshot that readers take from snapshot(). A scout hands requests for chunks beyond
 * view distance to one daemon thread, and tick folds the loaded chunks into separate far results
 * that join the same snapshot. The scout thread and its load callbacks touch only the queue of
 * loaded chunks and the in-flight counter; the other state is changed by tick, reset and
 * wantScout.
 */
package fenvivex.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class WorldIndex {
	/**
	 * Published view of one dimension; each list in nearest holds at most KEEP positions, nearest
	 * to origin first.
	 */
	public record Snapshot(ResourceKey<Level> dimension, BlockPos origin, Map<Block, List<BlockPos>> nearest, List<Box> containers) {
		/**
		 * Blocks never seen give an empty list, not null.
		 */
		public List<BlockPos> nearest(Block block) { return nearest.getOrDefault(block, List.of()); }
	}

	/**
	 * predicted is true when items come from loot prediction rather than from the live container
	 * contents.
	 */
	public record Box(BlockPos pos, List<ItemStack> items, boolean predicted) {}

	/**
	 * Positions kept per block type by Top.
	 */
	private static final int KEEP = 6;
	private static final long BUDGET_NANOS = 3_000_000L;
	/**
	 * Used until the first full pass completes, instead of the 3 ms budget.
	 */
	private static final long FIRST_BUDGET_NANOS = 8_000_000L;
	/**
	 * Counts chunk positions visited, whether or not they were loaded.
	 */
	private static final int PUBLISH_EVERY = 16;

	/**
	 * Volatile so a thread calling snapshot() sees a fully built record.
	 */
	private static volatile @Nullable Snapshot snapshot;
	private static @Nullable ResourceKey<Level> dimension;
	private static BlockPos origin = BlockPos.ZERO;
	/**
	 * Chunks of the current pass, sorted nearest-first by start; next is the index of the next one
	 * to visit.
	 */
	private static List<ChunkPos> order = List.of();
	private static int next;
	private static Map<Block, Top> tops = new IdentityHashMap<>();
	private static List<Box> boxes = new ArrayList<>();
	/**
	 * Result of the last completed pass; empty until the first pass finishes, which is what
	 * fullPassDone tests.
	 */
	private static Map<Block, List<BlockPos>> lastFull = Map.of();

	public static boolean fullPassDone() { return !lastFull.isEmpty(); }
	private static List<Box> lastBoxes = List.of();
	private static int sincePublish;

	// Predicted loot cache, keyed by position ^ seed; survives across passes.
	private static final Map<Long, List<ItemStack>> PREDICTED = new HashMap<>();

	// Progressive scout: chunks outside view distance are requested on a
	// background thread and folded into the snapshot in bursts, so containers
	// can be found while approaching, not only once in range.
	// Dense within the first band of rings, strided beyond it.
	private static final int SCOUT_DENSE_RING = 25;
	/**
	 * Ring growth stops once the ring reaches this value.
	 */
	private static final int SCOUT_MAX_RING = 20;
	/**
	 * At most two chunk requests outstanding at once.
	 */
	private static final int SCOUT_IN_FLIGHT = 2;
	/**
	 * New requests pause while four loaded chunks wait to be scanned.
	 */
	private static final int SCOUT_BACKLOG = 4;
	/**
	 * Request cap per scout origin; resetScout sets the count back to zero.
	 */
	private static final int SCOUT_MAX_CHUNKS = 800;
	private static final int SCOUT_WORLD_CHUNKS = 1500;
	/**
	 * Packed chunk positions already requested in scoutedDimension; it survives scout re-centring,
	 * so a chunk is requested at most once until the dimension changes or reset runs.
	 */
	private static final Set<Long> SCOUTED_EVER = new HashSet<>();
	private static @Nullable ResourceKey<Level> scoutedDimension;
	private static final long SCOUT_BUDGET_NANOS = 2_000_000L;
	/**
	 * Far boxes are trimmed to the 48 nearest the scout origin.
	 */
	private static final int FAR_BOXES = 48;
	/**
	 * PREDICTED is emptied wholesale once it grows past this size.
	 */
	private static final int PREDICTED_MAX = 4000;
	private static int scoutRequested;
	/**
	 * Volatile so a change made by wantScout from any thread is seen by the next tick.
	 */
	private static volatile boolean scoutWanted;

	/**
	 * Enables or disables the background scout; it only runs while a consumer
	 * asks for it.
	 */
	public static void wantScout(boolean wanted) { scoutWanted = wanted; }
	private static @Nullable BlockPos scoutOrigin;
	private static int scoutRing;
	private static final ArrayDeque<ChunkPos> SCOUT_QUEUE = new ArrayDeque<>();
	/**
	 * Concurrent because load callbacks add chunks from whichever thread completes the future,
	 * while tick polls them.
	 */
	private static final java.util.concurrent.ConcurrentLinkedQueue<ChunkAccess> SCOUTED = new java.util.concurrent.ConcurrentLinkedQueue<>();
	private static final java.util.concurrent.atomic.AtomicInteger IN_FLIGHT = new java.util.concurrent.atomic.AtomicInteger();
	private static Map<Block, Top> farTops = new IdentityHashMap<>();
	private static List<Box> farBoxes = new ArrayList<>();
	/**
	 * One daemon thread, so requests are issued in order and the thread does not keep the JVM
	 * alive.
	 */
	private static final java.util.concurrent.ExecutorService SCOUT =
		java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Bingo helper scout");
			t.setDaemon(true);
			return t;
		});

	private WorldIndex() {}

	public static @Nullable Snapshot snapshot() { return snapshot; }

	/**
	 * Setting dimension to null makes the next tick take the dimension-change branch and start a
	 * new pass.
	 */
	public static void reset() {
		snapshot = null;
		SCOUTED_EVER.clear();
		scoutedDimension = null;
		resetScout(null);
		dimension = null;
		order = List.of();
		PREDICTED.clear();
	}

	public static void tick(ServerLevel level, ServerPlayer player, Knowledge knowledge) {
		// Runs on the first call and on every dimension change, dropping all results of the old
		// dimension.
		if (dimension != level.dimension()) {
			snapshot = null;
			resetScout(null);
			lastFull = Map.of();
			lastBoxes = List.of();
			PREDICTED.clear();
			start(level, player);
		} else if (next >= order.size()) {
			// Pass finished: promote it to the last full result, start the
			// next pass and publish.
			lastFull = finish();
			lastBoxes = List.copyOf(boxes);
			start(level, player);
			publishPartial();
		}
		long budget = lastFull.isEmpty() ? FIRST_BUDGET_NANOS : BUDGET_NANOS;
		// When Helper.behind reports true the budget is cut to a third, e.g. 3 ms becomes 1 ms.
		long until = System.nanoTime() + (Helper.behind(level.getServer()) ? budget / 3 : budget);
		while (next < order.size() && System.nanoTime() < until) {
			ChunkPos pos = order.get(next++);
			// getChunkNow only returns already loaded chunks; unloaded ones are skipped but still
			// count toward publishing.
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
			if (chunk != null) scan(level, player, chunk, knowledge);
			if (++sincePublish >= PUBLISH_EVERY) {
				sincePublish = 0;
				publishPartial();
			}
		}
		// The scout runs every tick with its own budget, even when the pass used all of its time.
		scout(level, player, knowledge);
	}

	private static void resetScout(@Nullable BlockPos at) {
		scoutOrigin = at;
		scoutRing = 0;
		scoutRequested = 0;
		SCOUT_QUEUE.clear();
		SCOUTED.clear();
		farTops = new IdentityHashMap<>();
		farBoxes = new ArrayList<>();
	}

	private static void scout(ServerLevel level, ServerPlayer player, Knowledge knowledge) {
		// Only the waiting backlog is dropped; requests already in flight can still add chunks
		// later.
		if (!scoutWanted) {
			SCOUTED.clear();
			return;
		}
		if (scoutedDimension != level.dimension()) {
			scoutedDimension = level.dimension();
			SCOUTED_EVER.clear();
		}
		BlockPos here = player.blockPosition();
		// Re-centres after more than 256 blocks of Manhattan movement; the ring starts at view
		// distance because the main pass covers chunks inside it, e.g. view distance 10 queues
		// ring 11 first.
		if (scoutOrigin == null || scoutOrigin.distManhattan(here) > 256) {
			resetScout(here);
			scoutRing = Math.max(2, level.getServer().getPlayerList().getViewDistance());
		}
		// When Helper.behind reports true, no new requests are made, but already loaded chunks are
		// still scanned below.
		if (!Helper.behind(level.getServer())) {
			while (IN_FLIGHT.get() < SCOUT_IN_FLIGHT
					&& SCOUTED.size() < SCOUT_BACKLOG
					&& scoutRequested < SCOUT_MAX_CHUNKS
					&& SCOUTED_EVER.size() < SCOUT_WORLD_CHUNKS) {
				if (SCOUT_QUEUE.isEmpty()) {
					// The ring that reaches the limit is still queued: from ring 19, ring 20 is
					// queued and the next empty queue stops.
					if (scoutRing >= SCOUT_MAX_RING) break;
					// Queue the next ring, sampled with the stride for its distance.
					int stride = scoutStride(scoutRing);
					scoutRing += stride;
					stride = scoutStride(scoutRing);
					ChunkPos c = ChunkPos.containing(scoutOrigin);
					// A square ring of radius r has 8r chunks: both rows give 2r+1 each and both
					// columns 2r-1 each, e.g. 96 chunks for r = 12.
					for (int i = -scoutRing; i <= scoutRing; i++) {
						if (Math.floorMod(i, stride) != 0) continue;
						SCOUT_QUEUE.add(new ChunkPos(c.x() + i, c.z() - scoutRing));
						SCOUT_QUEUE.add(new ChunkPos(c.x() + i, c.z() + scoutRing));
						// Corners are skipped here because the rows above already added them.
						if (i > -scoutRing && i < scoutRing) {
							SCOUT_QUEUE.add(new ChunkPos(c.x() - scoutRing, c.z() + i));
							SCOUT_QUEUE.add(new ChunkPos(c.x() + scoutRing, c.z() + i));
						}
					}
				}
				ChunkPos pos = SCOUT_QUEUE.poll();
				if (pos == null) break;
				if (!SCOUTED_EVER.add(pos.pack())) continue; // already requested in this dimension
				// Loaded chunks are not requested, but they stay marked in SCOUTED_EVER.
				if (level.getChunkSource().getChunkNow(pos.x(), pos.z()) != null) continue;
				// Counted before submitting so the loop condition sees the request at once.
				IN_FLIGHT.incrementAndGet();
				scoutRequested++;
				SCOUT.execute(() -> {
					try {
						level.getChunkSource().getChunkFuture(pos.x(), pos.z(), ChunkStatus.FEATURES, true)
							.whenComplete((result, error) -> {
								// Decremented on every outcome, so a failed load frees its slot.
								IN_FLIGHT.decrementAndGet();
								if (result != null && result.isSuccess()) {
									SCOUTED.add(result.orElse(null));
								}
							});
					} catch (Throwable ignored) {
						IN_FLIGHT.decrementAndGet(); // scout is best-effort
					}
				});
			}
		}
		// Loaded chunks are scanned with scoutOrigin as the distance origin and into the far maps,
		// kept apart from the current pass.
		long until = System.nanoTime() + SCOUT_BUDGET_NANOS;
		boolean any = false;
		ChunkAccess chunk;
		while (System.nanoTime() < until && (chunk = SCOUTED.poll()) != null) {
			try {
				scan(level, player, chunk, knowledge, scoutOrigin, farTops, farBoxes);
				any = true;
			} catch (Throwable ignored) {} // scout is best-effort
		}
		if (any) {
			// Sorts by squared distance to the scout origin and keeps the nearest, e.g. 60 boxes
			// become 48.
			if (farBoxes.size() > FAR_BOXES) {
				BlockPos at = scoutOrigin;
				farBoxes.sort(java.util.Comparator.comparingDouble(b -> b.pos().distSqr(at)));
				farBoxes = new ArrayList<>(farBoxes.subList(0, FAR_BOXES));
			}
			publishPartial();
		}
	}

	private static int scoutStride(int ring) {
		// Stride is 1 below ring 25; further out it is ring / 12, e.g. ring 30 samples every
		// second chunk.
		return ring < SCOUT_DENSE_RING ? 1 : ring / 12;
	}

	private static void publishPartial() {
		// Starts from the last full pass, and each block found in the current pass replaces its
		// old list, so blocks seen only last pass keep their old positions.
		Map<Block, List<BlockPos>> merged = new IdentityHashMap<>(lastFull);
		merged.putAll(finish());
		// Scout candidates merge in; each block keeps its KEEP nearest positions.
		BlockPos at = origin;
		farTops.forEach((block, top) -> {
			List<BlockPos> list = new ArrayList<>(merged.getOrDefault(block, List.of()));
			list.addAll(top.list());
			// Far positions were ranked from scoutOrigin, so the merged list is re-sorted by
			// distance from the pass origin before cutting it to KEEP.
			list.sort(java.util.Comparator.comparingDouble(p -> p.distSqr(at)));
			merged.put(block, Collections.unmodifiableList(list.subList(0, Math.min(KEEP, list.size()))));
		});
		List<Box> allBoxes = new ArrayList<>(boxes);
		allBoxes.addAll(farBoxes);
		// Carry last pass's boxes forward by position, so a pass still in
		// progress doesn't drop containers the last pass found.
		Set<BlockPos> seen = new HashSet<>();
		for (Box box : allBoxes) seen.add(box.pos());
		// A box found now wins over a last-pass box at the same position.
		for (Box box : lastBoxes) if (seen.add(box.pos())) allBoxes.add(box);
		snapshot = new Snapshot(dimension, origin, merged, allBoxes);
	}

	private static void start(ServerLevel level, ServerPlayer player) {
		dimension = level.dimension();
		origin = player.blockPosition();
		// The pass covers a square of 2r+1 chunks per side, e.g. 25 chunks for r = 2, centre
		// first, then the four at distance 1.
		int radius = Math.max(2, level.getServer().getPlayerList().getViewDistance());
		ChunkPos center = ChunkPos.containing(origin);
		List<ChunkPos> list = new ArrayList<>();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) list.add(new ChunkPos(center.x() + dx, center.z() + dz));
		}
		list.sort((a, b) -> Integer.compare(sq(a.x() - center.x()) + sq(a.z() - center.z()),
			sq(b.x() - center.x()) + sq(b.z() - center.z())));
		order = list;
		next = 0;
		// tick takes the finished pass's results before calling start, since start replaces these
		// collections.
		tops = new IdentityHashMap<>();
		boxes = new ArrayList<>();
	}

	private static int sq(int v) { return v * v; }

	private static Map<Block, List<BlockPos>> finish() {
		Map<Block, List<BlockPos>> result = new IdentityHashMap<>();
		// Each list comes from Top in nearest-first order.
		tops.forEach((block, top) -> result.put(block, Collections.unmodifiableList(top.list())));
		return result;
	}

	private static void scan(ServerLevel level, ServerPlayer player, ChunkAccess chunk, Knowledge knowledge) {
		scan(level, player, chunk, knowledge, origin, tops, boxes);
	}

	/**
	 * from is the point distances are measured from; into and boxesOut receive the results, so one
	 * scan serves both the pass and the scout.
	 */
	private static void scan(ServerLevel level, ServerPlayer player, ChunkAccess chunk, Knowledge knowledge,
			BlockPos from, Map<Block, Top> into, List<Box> boxesOut) {
		LevelChunkSection[] sections = chunk.getSections();
		int baseX = chunk.getPos().getMinBlockX();
		int baseZ = chunk.getPos().getMinBlockZ();
		int ox = from.getX(), oy = from.getY(), oz = from.getZ();
		// Consecutive equal states, compared by identity, reuse the Top found last time and skip
		// the map lookup.
		BlockState last = null;
		Top lastTop = null;
		for (int s = 0; s < sections.length; s++) {
			LevelChunkSection section = sections[s];
			if (section == null || section.hasOnlyAir()) continue;
			// Converts the section index to the block Y of the section's lowest layer.
			int baseY = chunk.getSectionYFromSectionIndex(s) << 4;
			for (int y = 0; y < 16; y++) {
				long dy = (baseY + y) - oy;
				for (int z = 0; z < 16; z++) {
					long dz = (baseZ + z) - oz;
					for (int x = 0; x < 16; x++) {
						BlockState state = section.getBlockState(x, y, z);
						if (state != last) {
							last = state;
							lastTop = null;
							// Air and flowing liquid are not indexed; liquid source blocks are.
							if (!state.isAir() && (!(state.getBlock() instanceof LiquidBlock) || state.getFluidState().isSource())) {
								lastTop = into.computeIfAbsent(state.getBlock(), b -> new Top());
							}
						}
						if (lastTop != null) {
							// Offsets are long so the squared distance cannot overflow int.
							long dx = (baseX + x) - ox;
							lastTop.offer(BlockPos.asLong(baseX + x, baseY + y, baseZ + z),
								dx * dx + dy * dy + dz * dz);
						}
					}
				}
			}
		}
		for (BlockPos pos : chunk.getBlockEntitiesPos()) {
			BlockEntity entity = chunk.getBlockEntity(pos);
			Box box = entity == null ? null : box(level, player, entity, knowledge);
			// Containers with no items, including predictions that came back empty, are left out.
			if (box != null && !box.items().isEmpty()) boxesOut.add(box);
		}
	}

	private static @Nullable Box box(ServerLevel level, ServerPlayer player, BlockEntity entity, Knowledge knowledge) {
		BlockPos pos = entity.getBlockPos();
		// Loot-table containers are predicted instead of read, since their contents are only
		// filled when the table is used.
		if (entity instanceof RandomizableContainer loot && loot.getLootTable() != null) {
			long seed = loot.getLootTableSeed();
			if (seed == 0L) return null; // no seed to predict from
			if (PREDICTED.size() > PREDICTED_MAX) PREDICTED.clear();
			// Cached per position and seed, so each pass reuses the same predicted list.
			List<ItemStack> items = PREDICTED.computeIfAbsent(pos.asLong() ^ seed * 31L,
				k -> predict(level, player, loot, pos, seed, knowledge));
			return new Box(pos.immutable(), items, true);
		}
		if (entity instanceof net.minecraft.world.Container container) {
			List<ItemStack> items = new ArrayList<>();
			for (int i = 0; i < container.getContainerSize(); i++) {
				ItemStack stack = container.getItem(i);
				// Stacks are copied so later changes to the live container do not alter a
				// published snapshot.
				if (!stack.isEmpty()) items.add(stack.copy());
			}
			return new Box(pos.immutable(), items, false);
		}
		return null;
	}

	/**
	 * Rolls the container's loot table with its stored seed, at the block centre, with the
	 * player's luck and as the context entity, inside Knowledge.lookOnly; when knowledge.shuffled
	 * is set, each item is mapped by Shuffle.loot and its count kept. Any exception yields an
	 * empty list, which is cached like any other result.
	 */
	static List<ItemStack> predict(ServerLevel level, ServerPlayer player, RandomizableContainer loot, BlockPos pos, long seed, Knowledge knowledge) {
		try {
			LootTable table = level.getServer().reloadableRegistries().getLootTable(loot.getLootTable());
			LootParams params = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
				.withLuck(player.getLuck())
				.withParameter(LootContextParams.THIS_ENTITY, player)
				.create(LootContextParamSets.CHEST);
			List<ItemStack> items = new ArrayList<>();
			for (ItemStack stack : Knowledge.lookOnly(() -> table.getRandomItems(params, seed))) {
				if (knowledge.shuffled) {
					Item mapped = Shuffle.loot("container", stack.getItem());
					if (mapped != null) stack = new ItemStack(mapped, stack.getCount());
				}
				items.add(stack);
			}
			return items;
		} catch (Throwable ignored) {
			return List.of();
		}
	}

	/**
	 * Holds up to KEEP packed positions sorted by ascending squared distance, kept by insertion.
	 */
	private static final class Top {
		final long[] pos = new long[KEEP];
		final long[] dist = new long[KEEP];
		int n;

		/**
		 * Full with dist [1,4,9,16,25,36], offering 10 starts at slot 5, shifts 25 and 16 up,
		 * inserts at slot 3 and drops 36; a distance equal to the largest is rejected, so earlier
		 * ties win.
		 */
		void offer(long p, long d) {
			if (n == KEEP && d >= dist[KEEP - 1]) return;
			int i = n < KEEP ? n++ : KEEP - 1;
			while (i > 0 && dist[i - 1] > d) {
				pos[i] = pos[i - 1];
				dist[i] = dist[i - 1];
				i--;
			}
			pos[i] = p;
			dist[i] = d;
		}

		/**
		 * Unpacks the positions nearest first; an empty Top gives an empty list.
		 */
		List<BlockPos> list() {
			List<BlockPos> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) list.add(BlockPos.of(pos[i]));
			return list;
		}
	}
}
