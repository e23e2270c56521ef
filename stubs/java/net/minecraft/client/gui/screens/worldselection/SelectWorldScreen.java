// Stand-in for Minecraft's world list: one button per world in the saves folder, and Back.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
	private final Screen parent;

	public SelectWorldScreen(Screen parent) {
		super(Component.translatable("selectWorld.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		int y = 40;
		for (String id : minecraft.getLevelSource().findLevelCandidates().ids()) {
			addRenderableWidget(Button.builder(Component.literal(id),
					b -> minecraft.createWorldOpenFlows().openWorld(id, () -> minecraft.gui.setScreen(this)))
					.bounds(width / 2 - 100, y, 200, 20).build());
			y += 24;
		}
		addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
				.bounds(width / 2 - 100, height - 28, 200, 20).build());
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
