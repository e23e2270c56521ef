// Stand-in for Fabric API's HudElementRegistry: the HUD layers by id, drawn in the order added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private static final Map<Identifier, HudElement> LAYERS = new LinkedHashMap<>();

	private HudElementRegistry() {}

	public static void addLast(Identifier id, HudElement element) {
		LAYERS.put(id, element);
	}

	/** Draws every layer (stand-in helper, called by the HUD). */
	public static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
		LAYERS.values().forEach(layer -> layer.extractRenderState(g, delta));
	}
}
