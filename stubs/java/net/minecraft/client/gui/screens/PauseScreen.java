// Stand-in for Minecraft's pause menu: Back to Game, Statistics, Open to LAN and Save and Quit to Title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	public PauseScreen() {
		super(Component.translatable("menu.game"));
	}

	@Override
	protected void init() {
		int y = height / 4 + 8;
		addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
				.bounds(width / 2 - 102, y, 204, 20).build());
		// Does nothing here; the game opens the statistics screen.
		addRenderableWidget(Button.builder(Component.translatable("gui.stats"), b -> {})
				.bounds(width / 2 + 4, y + 24, 98, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> {})
				.bounds(width / 2 + 4, y + 48, 98, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), b -> {
			minecraft.disconnectFromWorld(Component.translatable("menu.savingLevel"));
			minecraft.gui.setScreen(new TitleScreen());
		}).bounds(width / 2 - 102, y + 72, 204, 20).build());
	}
}
