// Stand-in for the client's GUI: the open screen, the in-game HUD and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.jspecify.annotations.Nullable;

public class Gui {
	private final Minecraft minecraft;
	public final Hud hud = new Hud();
	private final ToastManager toasts = new ToastManager();
	private @Nullable Screen screen;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public @Nullable Screen screen() {
		return screen;
	}

	/** Opens a screen (built for the window's size), or none: back to the game, or the title screen out of a world. */
	public void setScreen(@Nullable Screen screen) {
		if (screen == null && minecraft.level == null) screen = new TitleScreen();
		this.screen = screen;
		if (screen != null) screen.init(Minecraft.WIDTH, Minecraft.HEIGHT);
	}

	public ToastManager toastManager() {
		return toasts;
	}
}
