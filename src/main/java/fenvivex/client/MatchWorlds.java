package fenvivex.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import fenvivex.FenviVex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Opens, creates and cleans up the local {@code bingo-*} match worlds.
 */
public final class MatchWorlds {
    public static final String PREFIX = "bingo-";

    /** Match worlds waiting to be deleted once no world is open. */
    private static final Set<String> PENDING_DELETE = new LinkedHashSet<>();

    private MatchWorlds() {
    }

    /** Open the match world, or create it on the given seed; the title screen is its parent. */
    public static void enter(String worldId, long seed, String title) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Leave the world we're in first.
            mc.disconnectFromWorld(Component.literal("Starting bingo match"));
        }
        Screen parent = new TitleScreen();

        if (mc.getLevelSource().levelExists(worldId)) {
            // An existing world is reopened as it is; the settings below apply only to new worlds.
            mc.createWorldOpenFlows().openWorld(worldId, () -> mc.gui.setScreen(parent));
            return;
        }

        // Every new match world is survival on normal difficulty.
        LevelSettings settings = new LevelSettings(
                title,
                GameType.SURVIVAL,
                new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false),
                false,
                WorldDataConfiguration.DEFAULT);
        mc.createWorldOpenFlows().createFreshLevel(
                worldId,
                settings,
                new WorldOptions(seed, true, false),
                WorldPresets::createNormalWorldDimensions,
                parent);
    }

    /** The folder name of the world the integrated server is running, or null when there is none. */
    public static String currentWorldId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() == null) {
            return null;
        }
        // Normalized so a trailing "." doesn't become the name; a root path has no name and gives
        // null.
        Path root = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        return root.getFileName() == null ? null : root.getFileName().toString();
    }

    /** Schedule a match world for deletion once it's closed — see {@link #tick}. */
    public static void delete(String worldId) {
        // Only queues; nothing is deleted while a world is open.
        PENDING_DELETE.add(worldId);
    }

    /** Drive pending deletions; runs every client tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // A world held by the integrated server or open on the client can't be deleted, so wait
        // until both are gone.
        if (PENDING_DELETE.isEmpty() || mc.getSingleplayerServer() != null || mc.level != null) {
            return;
        }
        Iterator<String> it = PENDING_DELETE.iterator();
        while (it.hasNext()) {
            String worldId = it.next();
            // Already gone from disk, so it just leaves the queue.
            if (!mc.getLevelSource().levelExists(worldId)) {
                it.remove();
                continue;
            }
            // A world that can't be deleted yet stays queued and is tried again next tick.
            try (LevelStorageSource.LevelStorageAccess access = mc.getLevelSource().createAccess(worldId)) {
                access.deleteLevel();
                it.remove();
            } catch (IOException | RuntimeException e) {
                FenviVex.LOGGER.debug("Match world {} not deletable yet: {}", worldId, e.toString());
            }
        }
    }

    /**
     * Queue every {@code bingo-*} world for deletion except {@code keep} and the world currently
     * being hosted.
     */
    public static void sweep(String keep) {
        Minecraft mc = Minecraft.getInstance();
        // Summaries load off the client thread; the results are handled back on it, where tick
        // reads the queue.
        mc.getLevelSource().loadLevelSummaries(mc.getLevelSource().findLevelCandidates()).thenAccept(summaries -> mc.execute(() -> {
            for (LevelSummary summary : summaries) {
                String id = summary.getLevelId();
                // currentWorldId is read when the summaries arrive, so a world opened meanwhile is
                // kept.
                if (id.startsWith(PREFIX) && !id.equals(keep) && !id.equals(currentWorldId())) {
                    delete(id);
                }
            }
        }));
    }
}
