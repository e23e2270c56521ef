package fenvivex.match;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import fenvivex.square.Square;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Watches the things a square can be satisfied by, on the server: held items, mined and touched blocks, biomes, effects and kills. All of them converge on ActiveMatch.requestClaim.
 *
 * <p>Does nothing in a world that isn't the current match's. While the match is waiting or counting down, players are frozen in place.
 */
public final class ClaimDetector {
    // Ticks between the inventory, biome and effect scans.
    private static final int SCAN_INTERVAL = 5;

    /**
     * Static only, never instantiated.
     */
    private ClaimDetector() {}

    /** The position everyone is pinned to, taken from the first player seen. */
    private static @Nullable Vec3 frozenAt;

    /**
     * Hooks into server events; call once at startup. Each handler first checks the match via
     * matchFor.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ClaimDetector::tick);

        ServerLivingEntityEvents.AFTER_DEATH.register(ClaimDetector::onDeath);

        // While frozen, players take no damage and can't interact with the world.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof Player) || !isFrozen(entity.level().getServer()));

        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> frozenResult(level));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> frozenResult(level));
        UseItemCallback.EVENT.register((player, level, hand) -> frozenResult(level));
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> frozenResult(level));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> frozenResult(level));
        // Returning false cancels the break while frozen.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> !isFrozen(level.getServer()));

        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer p) {
                onMined(p, state);
            }
        });
    }

    /** The match for THIS server, detected by world folder name. */
    public static @Nullable ActiveMatch matchFor(@Nullable MinecraftServer server) {
        ActiveMatch m = ActiveMatch.current();
        if (m == null || server == null) return null;
        // Normalized so a trailing ".." or "." does not become the folder name compared with
        // worldId.
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        return (root.getFileName() != null && root.getFileName().toString().equals(m.worldId)) ? m : null;
    }

    /** True when this server's match doesn't allow the global shuffler. */
    public static boolean shufflerBlocked(@Nullable MinecraftServer server) {
        ActiveMatch m = matchFor(server);
        return m != null && !m.allowGlobalShuffler;
    }

    private static boolean isFrozen(@Nullable MinecraftServer server) {
        ActiveMatch m = matchFor(server);
        if (m == null) return false;
        ActiveMatch.Phase phase = m.phase();
        return phase == ActiveMatch.Phase.WAITING || phase == ActiveMatch.Phase.COUNTDOWN;
    }

    private static InteractionResult frozenResult(Level level) {
        // Client-side calls pass so the server alone decides. The client has no matching match
        // state.
        if (!level.isClientSide() && isFrozen(level.getServer())) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    private static void tick(MinecraftServer server) {
        ActiveMatch m = matchFor(server);
        if (m == null) {
            // Cleared so the next match pins players at a fresh spot.
            frozenAt = null;
            return;
        }
        ActiveMatch.Phase phase = m.phase();
        if (phase == ActiveMatch.Phase.WAITING || phase == ActiveMatch.Phase.COUNTDOWN) {
            // Frozen while waiting and while counting down: pin everyone in place.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // The first player listed sets the spot, and every later player is pulled to it.
                if (frozenAt == null) frozenAt = p.position();
                p.teleportTo(frozenAt.x, frozenAt.y, frozenAt.z);
                p.setDeltaMovement(Vec3.ZERO);
            }
            return;
        }
        // ENDED falls through to here and detection stops.
        if (phase != ActiveMatch.Phase.PLAYING) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            checkTouch(m, p);
        }
        // Touch runs every tick; the heavier scans run on every fifth tick, so an item held
        // briefly can be missed.
        boolean heavy = (server.getTickCount() % SCAN_INTERVAL) == 0;
        if (heavy) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                scanInventory(m, p);
                checkBiome(m, p);
                checkEffects(m, p);
            }
        }
        // Reset once play starts, so a later freeze picks a new spot.
        frozenAt = null;
    }

    private static void scanInventory(ActiveMatch m, ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < m.squares(); i++) {
            if (m.owner(i) != ActiveMatch.NOBODY) continue;
            Square square = m.square(i);
            if (square.kind() != Square.Kind.ITEM && square.kind() != Square.Kind.POTION) continue;
            // Only Obtain squares are claimed by holding the item.
            if (m.mode(i) != Square.Mode.OBTAIN) continue;
            if (holds(player, inv, square)) {
                m.requestClaim(i);
            }
        }
    }

    /** A block broken by a player claims matching Mine squares. */
    private static void onMined(ServerPlayer player, BlockState block) {
        ActiveMatch m = matchFor(player.level().getServer());
        // Blocks broken during countdown are cancelled anyway; this also ignores breaks after the
        // end.
        if (m == null || m.phase() != ActiveMatch.Phase.PLAYING) return;
        Identifier targetId = BuiltInRegistries.BLOCK.getKey(block.getBlock());
        for (int i = 0; i < m.squares(); i++) {
            if (m.mode(i) == Square.Mode.MINE && m.owner(i) == ActiveMatch.NOBODY
                    && m.square(i).id().equals(targetId)) {
                m.requestClaim(i);
            }
        }
    }

    /**
     * Are they presently standing on or in a Touch target? This is a state that can be checked from scratch anytime, so the world is re-read every tick instead of maintaining a diff.
     */
    private static void checkTouch(ActiveMatch m, ServerPlayer player) {
        // Collect the unclaimed Touch targets first; nothing to do without any.
        Set<Identifier> wanted = null;
        for (int i = 0; i < m.squares(); i++) {
            if (m.mode(i) == Square.Mode.TOUCH && m.owner(i) == ActiveMatch.NOBODY) {
                if (wanted == null) wanted = new HashSet<>();
                wanted.add(m.square(i).id());
            }
        }
        if (wanted == null) return;
        // The space their body fills, grown a hair so standing flush against a block counts.
        AABB feet = player.getBoundingBox().inflate(0.02);
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(feet.minX), Mth.floor(feet.minY), Mth.floor(feet.minZ),
                Mth.floor(feet.maxX), Mth.floor(feet.maxY), Mth.floor(feet.maxZ))) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(
                    player.level().getBlockState(pos).getBlock());
            if (!wanted.contains(id)) continue;
            for (int i = 0; i < m.squares(); i++) {
                // Owned squares are not skipped here; requestClaim drops them.
                if (m.mode(i) == Square.Mode.TOUCH && m.square(i).id().equals(id)) {
                    m.requestClaim(i);
                }
            }
        }
    }

    /** The inventory, the cursor stack and the crafting grid all count. */
    private static boolean holds(Player player, Inventory inv, Square square) {
        for (int j = 0; j < inv.getContainerSize(); j++) {
            if (square.matches(inv.getItem(j))) return true;
        }
        // The stack on the cursor is not in the inventory, so it would slip past the slot loop.
        if (square.matches(player.containerMenu.getCarried())) return true;
        for (ItemStack stack : player.inventoryMenu.getCraftSlots().getItems()) {
            if (square.matches(stack)) return true;
        }
        return false;
    }

    /** The biome the player stands in claims matching Biome squares. */
    private static void checkBiome(ActiveMatch m, ServerPlayer player) {
        Identifier current = player.level().getBiome(player.blockPosition())
                .unwrapKey()
                .map(ResourceKey::identifier)
                .orElse(null);
        // A biome without a registry key cannot match any square.
        if (current == null) return;
        for (int i = 0; i < m.squares(); i++) {
            Square square = m.square(i);
            // Owned squares are asked for again every scan; requestClaim ignores them.
            if (square.kind() != Square.Kind.BIOME) continue;
            if (square.id().equals(current)) {
                m.requestClaim(i);
            }
        }
    }

    /** Active status effects claim matching Effect squares. */
    private static void checkEffects(ActiveMatch m, ServerPlayer player) {
        // Cheap exit for the common case of no effects.
        if (player.getActiveEffects().isEmpty()) return;
        for (int i = 0; i < m.squares(); i++) {
            Square square = m.square(i);
            if (square.kind() != Square.Kind.EFFECT || m.owner(i) != ActiveMatch.NOBODY) continue;
            if (player.hasEffect(square.effect())) {
                m.requestClaim(i);
            }
        }
    }

    /** A hook for instant effects, which the active-effect scan never sees. */
    public static void onInstantEffect(ServerPlayer player, MobEffect effect) {
        ActiveMatch m = matchFor(player.level().getServer());
        if (m == null || m.phase() != ActiveMatch.Phase.PLAYING) return;
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        for (int i = 0; i < m.squares(); i++) {
            Square square = m.square(i);
            if (square.kind() == Square.Kind.EFFECT && square.id().equals(id)) {
                m.requestClaim(i);
            }
        }
    }

    /**
     * A mob killed by, or credited to, a player claims matching Mob squares. Charged squares need a powered creeper.
     */
    private static void onDeath(LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) return;
        ActiveMatch m = matchFor(entity.level().getServer());
        // Unlike the other events, the phase is not checked here; requestClaim drops kills outside
        // play.
        if (m == null) return;
        // A player's indirect kill counts through kill credit, for example a mob that falls after
        // a player hit it.
        if (!(source.getEntity() instanceof Player) && !(entity.getKillCredit() instanceof Player)) return;
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        for (int i = 0; i < m.squares(); i++) {
            Square square = m.square(i);
            // Loop-invariant; it is recomputed for every square.
            boolean powered = entity instanceof Creeper c && c.isPowered();
            if (square.kind() == Square.Kind.MOB && square.id().equals(type)
                    && (!square.charged() || powered)) {
                m.requestClaim(i);
            }
        }
    }
}
