package fenvivex.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenvivex.FenviVex;
import fenvivex.match.ActiveMatch;
import fenvivex.match.ClaimDetector;
import fenvivex.square.Difficulty;
import fenvivex.square.Scoring;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The helper: works out which open bingo square to go for next and what to do for it, spreading the search over server ticks so it
 * never stalls the game.
 *
 * <p>Before a match starts it also plans the board from spawn and sizes the solo clock from that plan with
 * {@link Scoring#soloClockMillis}; if it can't see the world in time, the match keeps its difficulty-only clock.
 */
public final class Helper {
    /** Fewest ticks between two planning runs. */
    private static final int PLAN_INTERVAL = 10;
    /** How long a newly chosen target is kept before a much faster square may replace it. */
    private static final long SWITCH_COOLDOWN_MS = 20_000;

    private Helper() {}

    /** Key of the step last shown, preferred again by the solver so equal-cost choices don't flicker. */
    private static @Nullable String shownStep;
    private static long switchedAt;
    /** Hash of the board the current run plans for; a change drops the run in progress. */
    private static int boardStamp;
    private static volatile boolean enabled;
    private static volatile @Nullable Plan plan;
    private static int target = -1;
    private static @Nullable String targetMatch;

    /** Ticks spent in the pre-match spawn check, and when it started. */
    private static int checkTicks;

    private static long checkStarted;
    /** When the last warmup pass ran; passes run at most once a second. */
    private static long lastWarmup;

    /**
     * The spawn check plans once the world index has finished a full pass and at least CHECK_MIN_MS have gone by, or after CHECK_MAX_MS
     * regardless.
     */
    private static final long CHECK_MIN_MS = 3_000;

    private static final long CHECK_MAX_MS = 30_000;
    /** Seconds added to each square for getting from one square to the next. */
    private static final double BETWEEN_SQUARES = 25.0;

    private static @Nullable Run run;
    private static int nextRunTick;
    /** Search time allowed per tick; a quarter of it while the server is behind. */
    private static final long PLAN_BUDGET_NANOS = 4_000_000;
    /** Smoothed tick time (ms) above which the server counts as behind. */
    private static final float BEHIND_MS = 40f;
    /** Fraction of server time planning may use; halved while the server is behind. */
    private static final double PLAN_SHARE = 0.1;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Helper::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            plan = null;
            target = -1;
            run = null;
            // The next server counts its ticks from zero again.
            nextRunTick = 0;
            WorldIndex.reset();
            Locator.reset();
            Knowledge.forget();
        });
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        Helper.enabled = on;
        if (!on)
            plan = null;
    }

    /** Latest plan; null while disabled or when there is nothing to plan. */
    public static @Nullable Plan plan() {
        return enabled ? plan : null;
    }

    private static void tick(MinecraftServer server) {
        var match = ClaimDetector.matchFor(server);
        var players = server.getPlayerList().getPlayers();
        // Until its clock is set, a waiting match runs the spawn check instead of the normal planning.
        boolean checking = match != null
                && !match.clockReady()
                && match.phase() == ActiveMatch.Phase.WAITING
                && !players.isEmpty();
        if (checking) {
            try {
                checkSpawn(match, players.getFirst());
            } catch (Throwable e) {
                // Fall back to the difficulty clock so the match can still start.
                FenviVex.LOGGER.warn("Helper: spawn check failed, using the difficulty-only clock", e);
                // Setting the clock makes clockReady true, so the failing check is not retried on
                // every tick.
                match.setClock(match.timeLimitMillis);
            }
            return;
        }
        checkTicks = 0;
        if (!enabled)
            return;
        if (match == null || match.phase() != ActiveMatch.Phase.PLAYING || players.isEmpty()) {
            plan = null;
            return;
        }
        var player = players.getFirst();
        var level = player.level();
        try {
            var knowledge = Knowledge.get(level, player);
            WorldIndex.tick(level, player, knowledge);
            Locator.tick();
            // A changed board (claims, endless progress or other squares) restarts planning.
            int stamp = Arrays.hashCode(match.ownersSnapshot()) * 31 + match.endlessDone() * 7
                    + match.square(0).id().hashCode();
            if (stamp != boardStamp) {
                boardStamp = stamp;
                run = null;
                // Setting this to zero lets the check below start a run on this same tick instead
                // of waiting out the rest from the previous run.
                nextRunTick = 0; // plan the new board right away
            }
            if (run == null && server.getTickCount() >= nextRunTick)
                run = startRun(match, level, player, knowledge);
            if (run != null && step(run, match, server)) {
                finishRun(run, match);
                nextRunTick = server.getTickCount() + restTicks(run.nanos, behind(server));
                run = null;
            }
        } catch (Throwable e) {
            // A planning error must never break the server tick; the previous plan stays.
            FenviVex.LOGGER.warn("Helper: planning failed", e);
        }
    }

    /**
     * Pre-match check: keeps the world index going, and once it is ready (or time runs out) plans the board from spawn and sets the
     * match clock from that plan. While locator searches are still pending, warmup passes run instead, at most once a second.
     */
    private static void checkSpawn(ActiveMatch match, ServerPlayer player) {
        var level = player.level();
        var knowledge = Knowledge.get(level, player);
        WorldIndex.tick(level, player, knowledge);
        Locator.tick();
        long now = System.currentTimeMillis();
        // The first checking tick starts the clock. checkTicks is reset to zero on every tick that
        // isn't checking, so a match that returns to waiting starts a fresh check.
        if (checkTicks++ == 0) {
            checkStarted = now;
            lastWarmup = 0;
        }
        long waited = now - checkStarted;
        WorldIndex.Snapshot world = WorldIndex.snapshot();
        if ((world != null && WorldIndex.fullPassDone() && waited >= CHECK_MIN_MS) || waited >= CHECK_MAX_MS) {
            // Warm up once, then keep warming up while searches are pending and there is time left.
            if (world != null && (lastWarmup == 0 || (!Locator.idle() && waited < CHECK_MAX_MS))) {
                // This throttles warmups to one per second. Each warmup returns without setting
                // the clock, so the check continues on the next tick.
                if (now - lastWarmup >= 1000) {
                    lastWarmup = now;
                    var planner = new Solver(level, player, knowledge, world);
                    planner.estimating(true);
                    for (int id = 0; id < match.squares(); id++)
                        planner.square(match, id);
                }
                return;
            }
            long clock;
            if (world == null) {
                clock = match.timeLimitMillis;
                FenviVex.LOGGER.info(
                        "Helper: spawn check couldn't see the world in time, using the difficulty-only clock");
            } else {
                var planner = new Solver(level, player, knowledge, world);
                planner.estimating(true);
                var options = new Solver.Option[match.squares()];
                for (int id = 0; id < options.length; id++)
                    options[id] = planner.square(match, id);
                double minutes = planMinutes(match, options);
                clock = Scoring.soloClockMillis(match.layout, match.toWin(), minutes);
                FenviVex.LOGGER.info(
                        "Helper: spawn check planned {} min of play, solo clock {} min (difficulty alone: {} min, took {} ms)",
                        Math.round(minutes),
                        clock / 60_000,
                        match.timeLimitMillis / 60_000,
                        waited);
            }
            match.setClock(clock);
        }
    }

    /**
     * Greedy estimate of the minutes needed to win: for each square still needed, takes the cheapest one not yet picked, counting setup
     * already paid for by earlier picks.
     */
    static double planMinutes(ActiveMatch match, Solver.Option[] options) {
        var fetched = new HashSet<String>();
        var scored = new boolean[options.length];
        double seconds = 0;
        // The loop stops after toWin rounds or when every square is taken, whichever comes first.
        // A board with fewer squares than toWin is therefore summed over all of its squares.
        for (int round = 0; round < match.toWin() && round < options.length; round++) {
            int best = -1;
            double bestCost = Double.MAX_VALUE;
            for (int id = 0; id < options.length; id++) {
                if (scored[id])
                    continue;
                double cost = squareSeconds(match, id, options[id], fetched);
                if (cost < bestCost) {
                    best = id;
                    bestCost = cost;
                }
            }
            if (best < 0)
                break;
            scored[best] = true;
            seconds += bestCost;
            // A null option still gets scored at the fallback cost, but it adds no setup to
            // fetched.
            if (options[best] != null)
                Solver.Option.keys(options[best].setup(), fetched);
        }
        return seconds / 60.0;
    }

    /**
     * Seconds one square is expected to take: the solver's estimate, less setup already paid for, blended with the difficulty tier and
     * kept between 0.3 and 5 tiers. Unknown or impossible squares count 1.25 tiers.
     */
    private static double squareSeconds(
            ActiveMatch match, int id, Solver.@Nullable Option option, Set<String> fetched) {
        double tier =
                Difficulty.of(match.difficulty(id)).minutes * 60;
        if (option == null || option.unknown() || !option.possible())
            return tier * 1.25 + BETWEEN_SQUARES;
        // Setup already covered by earlier picks is subtracted and floored at zero, then travel is
        // added. For example, with a 5-minute tier (300 s) and a solver estimate of 100 s: world =
        // 125, the blend is 125·0.7 + 300·0.3 = 177.5, and the clamp range is 90 to 1500.
        double world = Math.max(0, option.seconds() - Solver.Option.saved(option.setup(), fetched)) + BETWEEN_SQUARES;
        return Math.max(tier * 0.3, Math.min(tier * 5, world * 0.7 + tier * 0.3));
    }

    /** A planning pass spread over several ticks, a few squares per tick. */
    private static final class Run {
        final Solver solver;
        final Solver.Option[] options;
        int next;
        long nanos;

        Run(Solver solver, int squares) {
            this.solver = solver;
            options = new Solver.Option[squares];
        }
    }

    /**
     * Ticks to wait before the next run so planning uses about PLAN_SHARE of server time (half of that while behind), between
     * PLAN_INTERVAL and 200 ticks.
     */
    static int restTicks(long planNanos, boolean behind) {
        double share = behind ? PLAN_SHARE / 2 : PLAN_SHARE;
        // Converts plan time into ticks of 50 ms and divides by the share. For example, 2 ms of
        // planning at a share of 0.1 gives 2 / 50 / 0.1 = 0.4, which rounds up to 1 and is then
        // raised to PLAN_INTERVAL. 200 ms gives 40 ticks, or 80 while behind.
        int rest = (int) Math.ceil(planNanos / (1_000_000_000.0 / 20) / share);
        return Math.max(PLAN_INTERVAL, Math.min(rest, 200));
    }

    static boolean behind(MinecraftServer server) {
        return server.getCurrentSmoothedTickTime() > BEHIND_MS;
    }

    private static @Nullable Run startRun(ActiveMatch match, ServerLevel level, ServerPlayer player, Knowledge knowledge) {
        var snapshot = WorldIndex.snapshot();
        // Without a world index for the player's dimension there is nothing to plan from yet.
        if (snapshot == null || snapshot.dimension() != level.dimension()) {
            // The placeholder is shown only when there is no plan or no target yet. An existing
            // targeted plan stays visible while the world index catches up.
            if (plan == null || plan.square() < 0)
                plan = new Plan(-1, "Helper", Plan.Step.say("Looking around..."), 0, true, List.of());
            return null;
        }
        // The target and the last shown step are kept only within one match. A new matchId starts
        // fresh.
        if (!match.matchId.equals(targetMatch)) {
            targetMatch = match.matchId;
            target = -1;
            shownStep = null;
        }
        var solver = new Solver(level, player, knowledge, snapshot);
        solver.prefer(shownStep);
        return new Run(solver, match.squares());
    }

    /** Solves unclaimed squares until this tick's budget is spent; true once every square has been visited. */
    private static boolean step(Run run, ActiveMatch match, MinecraftServer server) {
        long start = System.nanoTime();
        // While the server is behind, only 1 ms of search is allowed per tick instead of 4 ms. At
        // least one square is always solved per tick, because the budget check comes after the
        // solve.
        long until = start + (behind(server) ? PLAN_BUDGET_NANOS / 4 : PLAN_BUDGET_NANOS);
        while (run.next < run.options.length) {
            int id = run.next++;
            // The owner is read at the moment of solving. A square claimed later in the run is
            // skipped again in finishRun.
            if (match.owner(id) == ActiveMatch.NOBODY) // claimed squares stay null
                run.options[id] = run.solver.square(match, id);
            if (System.nanoTime() >= until)
                break;
        }
        run.nanos += System.nanoTime() - start;
        return run.next >= run.options.length;
    }

    private static void finishRun(Run run, ActiveMatch match) {
        boolean missing = false;
        for (int id = 0; id < run.options.length; id++)
            missing |= run.options[id] != null && run.options[id].unknown();
        WorldIndex.wantScout(missing);
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        Solver.Option bestOption = null;
        Solver.Option current = null;
        for (int id = 0; id < run.options.length; id++) {
            var option = run.options[id];
            if (option == null || match.owner(id) != ActiveMatch.NOBODY)
                continue;
            if (id == target)
                current = option;
            double score = score(match, id, option);
            // Equal scores go to the square with the lower difficulty value.
            if (score < bestScore
                    || score == bestScore && best >= 0 && match.difficulty(id) < match.difficulty(best)) {
                best = id;
                bestScore = score;
                bestOption = option;
            }
        }
        if (best < 0) {
            plan = null;
            return;
        }
        // Much faster: at most half the current target's time and at least a minute less.
        boolean muchFaster = bestOption.seconds() * 2 <= currentSeconds(current)
                && currentSeconds(current) - bestOption.seconds() >= 60;
        boolean settled = System.currentTimeMillis() - switchedAt >= SWITCH_COOLDOWN_MS;
        boolean lost = current != null && current.unknown() && !bestOption.unknown();
        // Keep a workable target unless it was lost, the best square is ready, or a much faster one shows up after the cooldown.
        boolean keep = current != null && current.step() != null
                && current.possible()
                && !lost
                && !ready(bestOption)
                && (!muchFaster || !settled);
        if (!keep) {
            // switchedAt is reset only on a real change of target, so re-picking the same square
            // does not restart the cooldown.
            if (target != best)
                switchedAt = System.currentTimeMillis();
            target = best;
            current = bestOption;
        }

        // At this point current is never null: if keep was false it became bestOption, and if keep
        // was true it was non-null.
        var square = match.square(target);
        String name = switch (match.mode(target)) {
            case OBTAIN -> "";
            case MINE -> "Mine ";
            case TOUCH -> "Touch ";
        } + square.displayName().getString();
        boolean scout = current.unknown();
        var step = current.step() != null
                ? current.step()
                : Plan.Step.say(
                        scout ? "Looking for it..." : "You already have it - it should claim any moment");
        shownStep = current.step() != null ? Solver.key(current.step()) : null;
        plan = new Plan(
                target,
                name,
                step,
                current.seconds(),
                scout,
                current.rest().stream().map(Plan.Step::text).toList());
    }

    // Seconds for the current target; no target counts as endless.
    private static double currentSeconds(Solver.@Nullable Option option) {
        return option == null ? Double.MAX_VALUE : option.seconds();
    }

    private static boolean ready(Solver.Option option) {
        return option.step() != null && option.step().ready();
    }

    private static double score(ActiveMatch match, int id, Solver.Option option) {
        // A ready step scores about -1000, so it beats any unready square unless that square has
        // an estimate over 1000 s... A ready square always outranks unready ones whose seconds are
        // non-negative.
        if (ready(option))
            return -1000 + option.seconds();
        double tier =
                Difficulty.of(match.difficulty(id)).minutes * 60;
        // Three quarters of the score comes from the world estimate and one quarter from the
        // difficulty tier, so a quick but hard square loses ties to an easy one.
        return option.seconds() * 0.75 + tier * 0.25;
    }
}
