// Stand-in for Minecraft's in-game HUD: chat, the overlay message above the hotbar, and the registered HUD layers.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

import org.jspecify.annotations.Nullable;

public class Hud {
	private final ChatComponent chat = new ChatComponent();
	/** The latest overlay message (stand-in helper field, read by the launcher and tests). */
	public @Nullable Component overlay;

	public ChatComponent getChat() {
		return chat;
	}

	public void setOverlayMessage(Component message, boolean animate) {
		// The animate flag is ignored; in the game it makes the message cycle through colours.
		overlay = message;
	}

	public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
		Identifier id = effect.unwrapKey().orElseThrow().identifier();
		return id.withPath("mob_effect/" + id.getPath());
	}

	/** Draws the HUD layers in their order. */
	public void extractRenderState(GuiGraphicsExtractor g) {
		HudElementRegistry.extract(g, DeltaTracker.ONE);
	}
}
