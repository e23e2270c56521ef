// Stand-in for the game client: its user, GUI, font and keyboard; the world open in singleplayer (integrated
// server, client level and player); tasks queued with execute; one tick() runs the tasks, the screen's tick,
// the toasts, END_CLIENT_TICK and the server's tick, then records a frame. Input comes through click, keyPress,
// typeText and chat, as the window's events would.
package net.minecraft.client;

import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	/** The GUI's size in scaled pixels (a 1280x720 window at GUI scale 2). */
	public static final int WIDTH = 640, HEIGHT = 360;
	private static Minecraft instance;

	public final Font font = new Font();
	public final Gui gui = new Gui(this);
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	private final User user;
	private final LevelStorageSource levelSource;
	private final Services services = new Services(new MinecraftSessionService());
	private final SoundManager soundManager = new SoundManager();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final ResourceManager resourceManager = new ResourceManager();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private @Nullable IntegratedServer server;
	private boolean shift;
	/** Where the pointer is (stand-in helper fields). */
	public int mouseX, mouseY;
	/** The last frame recorded (stand-in helper field). */
	public GuiGraphicsExtractor frame = new GuiGraphicsExtractor(WIDTH, HEIGHT);

	public Minecraft(Path gameDir, String username) {
		user = User.offline(username);
		levelSource = new LevelStorageSource(gameDir.resolve("saves"));
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	public User getUser() {
		return user;
	}

	public Services services() {
		return services;
	}

	public LevelStorageSource getLevelSource() {
		return levelSource;
	}

	public @Nullable IntegratedServer getSingleplayerServer() {
		return server;
	}

	public WorldOpenFlows createWorldOpenFlows() {
		return new WorldOpenFlows(this);
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public EntityRenderDispatcher getEntityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** A menu that pauses the game is open in singleplayer. */
	public boolean isPaused() {
		Screen screen = gui.screen();
		return server != null && screen != null && screen.isPauseScreen();
	}

	public boolean hasShiftDown() {
		return shift;
	}

	/** Starts the integrated server over a saved world and joins it (stand-in for the world-open flows' work). */
	public void joinWorld(String id) {
		IntegratedServer server = new IntegratedServer(levelSource.getLevelPath(id));
		ServerPlayer me = new ServerPlayer(server, server.overworld(), user.getProfileId());
		me.setPos(0.5, 64, 0.5);
		server.getPlayerList().placeNewPlayer(me);
		this.server = server;
		level = new ClientLevel(server.overworld());
		player = new LocalPlayer(me);
		ClientCommands.rebuild();
		gui.setScreen(null);
	}

	/** Leaves the world: the integrated server stops; the screen is left as it is. */
	public void disconnectFromWorld(Component reason) {
		IntegratedServer stopping = server;
		server = null;
		level = null;
		player = null;
		if (stopping != null) stopping.stopServer();
	}

	/** One client tick, 20 a second. */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		if (gui.screen() != null) gui.screen().tick();
		gui.toastManager().tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
		// The server ticks here on the client's thread, once per client tick; the game's
		// integrated server ticks on its own thread.
		if (server != null && !isPaused()) server.tickServer();
		render();
	}

	/** Records a frame: the HUD in a world, then the open screen. */
	public GuiGraphicsExtractor render() {
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(WIDTH, HEIGHT);
		if (level != null) gui.hud.extractRenderState(g);
		if (gui.screen() != null) gui.screen().extractRenderState(g, mouseX, mouseY, 1.0f);
		return frame = g;
	}

	/** A mouse click; the pointer moves there first (and a frame is drawn) and shift, if held, is let go after. */
	public void click(int x, int y, int button, boolean shiftDown) {
		mouseX = x;
		mouseY = y;
		shift = shiftDown;
		render();
		if (gui.screen() != null) gui.screen().mouseClicked(new MouseButtonEvent(x, y, button), false);
		shift = false;
	}

	public void scroll(int x, int y, double amount) {
		if (gui.screen() != null) gui.screen().mouseScrolled(x, y, 0, amount);
	}

	/** A key: to the open screen; in a world with none, Escape opens the pause menu and others go to key mappings. */
	public void keyPress(int key) {
		if (gui.screen() != null) gui.screen().keyPressed(new KeyEvent(key));
		else if (key == Screen.ESCAPE && level != null) gui.setScreen(new PauseScreen());
		else KeyMapping.click(key);
	}

	public void typeText(String text) {
		for (char c : text.toCharArray()) if (gui.screen() != null) gui.screen().charTyped(c);
	}

	/** Opens chat in a world, sends the line and closes chat again. */
	public void chat(String text) {
		if (level == null) return;
		ChatScreen chat = new ChatScreen();
		gui.setScreen(chat);
		chat.handleChatInput(text);
		if (gui.screen() == chat) gui.setScreen(null);
	}

	public record Services(MinecraftSessionService sessionService) {
	}

	/** The game's resources: here the class path's assets. */
	public static class ResourceManager {
		public Optional<URL> getResource(Identifier id) {
			return Optional.ofNullable(Minecraft.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath()));
		}
	}
}
