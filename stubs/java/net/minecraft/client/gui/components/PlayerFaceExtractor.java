// Stand-in for Minecraft's PlayerFaceExtractor: puts a player's face into the frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

public final class PlayerFaceExtractor {
	private PlayerFaceExtractor() {}

	public static void extractRenderState(GuiGraphicsExtractor g, ResolvableProfile profile, int x, int y, int size) {
		g.elements.add("face " + x + "," + y + " " + profile.id());
	}
}
