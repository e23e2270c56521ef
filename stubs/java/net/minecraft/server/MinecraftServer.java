// Stand-in for Minecraft's MinecraftServer, as the integrated server over one world folder:
// new MinecraftServer(worldFolder) opens it with an overworld; tickServer() runs one tick (tasks given to execute,
// then the levels, then END_SERVER_TICK); players join through getPlayerList().placeNewPlayer(player); stopServer()
// fires SERVER_STOPPED.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
	private final Path worldFolder;
	private final RegistryAccess registryAccess = new RegistryAccess();
	private final PlayerList playerList = new PlayerList();
	private final Commands commands = new Commands();
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private int tickCount;
	private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
	private final RecipeManager recipeManager = new RecipeManager();
	private float smoothedTickTime;

	public MinecraftServer(Path worldFolder) {
		this.worldFolder = worldFolder;
		levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
	}

	public Path getWorldPath(LevelResource resource) {
		return worldFolder.resolve(resource.id());
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public Commands getCommands() {
		return commands;
	}

	public ReloadableServerRegistries.Holder reloadableRegistries() {
		return reloadableRegistries;
	}

	public RecipeManager getRecipeManager() {
		return recipeManager;
	}

	/** Milliseconds a tick takes, averaged over the last ticks. */
	public float getCurrentSmoothedTickTime() {
		return smoothedTickTime;
	}

	public int getTickCount() {
		return tickCount;
	}

	public ServerLevel overworld() {
		return levels.get(Level.OVERWORLD);
	}

	public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
		return levels.get(dimension);
	}

	public Collection<ServerLevel> getAllLevels() {
		return levels.values();
	}

	/** Runs the task on the server thread, at the start of the next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/**
	 * No START_SERVER_TICK fires here, unlike Fabric on the game's server.
	 */
	public void tickServer() {
		long start = System.nanoTime();
		tickCount++;
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		for (ServerLevel level : levels.values()) level.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
		smoothedTickTime = smoothedTickTime * 0.8f + (System.nanoTime() - start) / 1_000_000f * 0.2f;
	}

	/**
	 * Only SERVER_STOPPED fires here; on the game's server Fabric fires SERVER_STOPPING before it.
	 */
	public void stopServer() {
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
	}
}
