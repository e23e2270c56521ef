// The launcher: does Fabric Loader's part (the mods' main and client entrypoints from fabric.mod.json) and the game
// client's (the title screen, then the client thread at 20 ticks a second), and takes one console command a tick
// from standard input. Options: --gameDir (default run), --username.
package stubs.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class Launcher {
	private static final String EOF = "\0eof";
	private final Minecraft mc;
	private final World world;
	private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
	private long waitUntil;
	private boolean shift, running = true;
	private int chatSeen, toastsSeen;
	private @Nullable Component overlaySeen;
	private @Nullable Screen screenSeen;

	private Launcher(Minecraft mc) {
		this.mc = mc;
		this.world = new World(mc);
	}

	public static void main(String[] args) throws Exception {
		// The game's log shows info lines; under mvn -q only errors would be left.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
		Path gameDir = Path.of("run");
		String name = "Player";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--gameDir" -> gameDir = Path.of(args[i + 1]);
				case "--username" -> name = args[i + 1];
				default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		FabricLoader loader = FabricLoader.getInstance();
		loader.setGameDir(gameDir);
		Minecraft mc = new Minecraft(loader.getGameDir(), name);
		loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
		mc.gui.setScreen(new TitleScreen());
		new Launcher(mc).run();
		System.exit(0);
	}

	private void run() throws InterruptedException {
		Thread.ofPlatform().daemon().start(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) input.add(line);
			} catch (Exception ignored) {
			}
			input.add(EOF);
		});
		long next = System.nanoTime();
		while (running) {
			mc.tick();
			report();
			if (System.currentTimeMillis() >= waitUntil) {
				String line = input.poll();
				if (line == EOF) quit();
				else if (line != null && !line.isBlank() && !line.startsWith("#")) {
					System.out.println("> " + line);
					try {
						handle(line.trim());
					} catch (RuntimeException e) {
						System.out.println("! " + e);
					}
					report();
				}
			}
			next += 50_000_000L;
			long sleep = next - System.nanoTime();
			if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
			else next = System.nanoTime();
		}
	}

	/** Prints what came since the last look: the screen opened, chat lines, the overlay message, toasts. */
	private void report() {
		if (mc.gui.screen() != screenSeen) {
			screenSeen = mc.gui.screen();
			System.out.println("[screen] " + (screenSeen == null ? "none (in game)" : screenSeen.getClass().getSimpleName()));
		}
		List<Component> chat = mc.gui.hud.getChat().messages;
		while (chatSeen < chat.size()) System.out.println("[chat] " + chat.get(chatSeen++).getString());
		if (mc.gui.hud.overlay != overlaySeen) {
			overlaySeen = mc.gui.hud.overlay;
			if (overlaySeen != null) System.out.println("[overlay] " + overlaySeen.getString());
		}
		List<Toast> toasts = mc.gui.toastManager().added;
		while (toastsSeen < toasts.size()) {
			GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.WIDTH, Minecraft.HEIGHT);
			toasts.get(toastsSeen++).extractRenderState(g, mc.font, 0);
			System.out.println("[toast] " + String.join(" | ", g.texts));
		}
	}

	private void handle(String line) {
		String[] a = line.split("\\s+");
		String rest = line.substring(a[0].length()).trim();
		Screen screen = mc.gui.screen();
		switch (a[0]) {
			case "screen" -> printScreen();
			case "hud" -> {
				GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.WIDTH, Minecraft.HEIGHT);
				if (mc.level != null) mc.gui.hud.extractRenderState(g);
				System.out.println("  " + String.join(" | ", g.texts).replaceAll("(\\? \\| )+\\?", "?.."));
				world.printOutlines();
			}
			case "click" -> {
				AbstractWidget w = widget(screen, rest);
				click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2, 0);
			}
			case "clickat" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
			case "scroll" -> mc.scroll(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Double.parseDouble(a[3]));
			case "type" -> mc.typeText(rest);
			case "key" -> mc.keyPress(key(rest));
			case "esc" -> mc.keyPress(Screen.ESCAPE);
			case "shift" -> shift = true;
			case "chat" -> {
				if (mc.level == null) throw new IllegalStateException("chat opens only in a world");
				mc.chat(rest);
			}
			case "pause" -> mc.gui.setScreen(new PauseScreen());
			case "resume" -> {
				if (screen instanceof PauseScreen) mc.gui.setScreen(null);
			}
			case "wait" -> waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(a[1]) * 1000);
			case "quit" -> quit();
			default -> world.handle(a);
		}
	}

	private void click(int x, int y, int button) {
		mc.click(x, y, button, shift);
		shift = false;
	}

	private static AbstractWidget widget(@Nullable Screen screen, String which) {
		if (screen == null) throw new IllegalStateException("no screen open");
		List<AbstractWidget> widgets = screen.children();
		if (which.matches("\\d+")) return widgets.get(Integer.parseInt(which));
		which = which.replace('×', 'x');
		for (boolean exact : new boolean[] {true, false}) {
			for (AbstractWidget w : widgets) {
				String label = w.getMessage().getString().replace('×', 'x');
				if (w.visible && (exact ? label.equalsIgnoreCase(which) : label.toLowerCase().contains(which.toLowerCase())))
					return w;
			}
		}
		throw new IllegalArgumentException("no widget " + which);
	}

	/** Key names: letters, digits, enter, kpenter, escape, backspace, tab, space; or a raw scancode. */
	private static int key(String name) {
		String n = name.toLowerCase();
		if (n.matches("\\d{2,}")) return Integer.parseInt(n);
		if (n.matches("[a-z]")) return 4 + n.charAt(0) - 'a';
		if (n.matches("[1-9]")) return 30 + n.charAt(0) - '1';
		return switch (n) {
			case "0" -> 39;
			case "enter" -> 40;
			case "escape", "esc" -> 41;
			case "backspace" -> 42;
			case "tab" -> 43;
			case "space" -> 44;
			case "kpenter" -> 88;
			default -> throw new IllegalArgumentException("unknown key " + name);
		};
	}

	private void printScreen() {
		Screen screen = mc.gui.screen();
		if (screen == null) {
			System.out.println("  no screen (in game)");
			return;
		}
		System.out.println("  " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
		List<AbstractWidget> widgets = screen.children();
		for (int i = 0; i < widgets.size(); i++) {
			AbstractWidget w = widgets.get(i);
			System.out.println("  [" + i + "] \"" + w.getMessage().getString() + "\" at " + w.getX() + "," + w.getY()
					+ " " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " inactive") + (w.visible ? "" : " hidden")
					+ (w.getTooltip() != null ? "  (tooltip: " + w.getTooltip().message().getString().replace("\n", " / ") + ")" : ""));
		}
		GuiGraphicsExtractor frame = new GuiGraphicsExtractor(Minecraft.WIDTH, Minecraft.HEIGHT);
		screen.extractRenderState(frame, mc.mouseX, mc.mouseY, 1.0f);
		System.out.println("  text: " + String.join(" | ", frame.texts));
		if (!frame.tooltip().isEmpty()) System.out.println("  tooltip: " + String.join(" / ", frame.tooltip()));
		List<String> sprites = frame.elements.stream().filter(e -> e.startsWith("sprite "))
				.map(e -> e.substring(e.lastIndexOf(' ') + 1)).distinct().toList();
		if (!sprites.isEmpty()) System.out.println("  sprites: " + String.join(", ", sprites));
	}

	private void quit() {
		mc.disconnectFromWorld(Component.literal("Quit"));
		running = false;
	}
}
