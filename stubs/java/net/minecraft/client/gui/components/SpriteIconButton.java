// Stand-in for Minecraft's SpriteIconButton: a button showing a sprite, its label kept for the tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
	private final Identifier sprite;
	private final int spriteWidth, spriteHeight;

	private SpriteIconButton(int width, Component message, OnPress onPress, Identifier sprite, int spriteWidth, int spriteHeight) {
		super(0, 0, width, 20, message, onPress);
		this.sprite = sprite;
		this.spriteWidth = spriteWidth;
		this.spriteHeight = spriteHeight;
	}

	public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
		// iconOnly is ignored and the label is always recorded; in the game an icon-only button
		// shows no label.
		return new Builder(message, onPress);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, Font font, int mx, int my) {
		g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x + (width - spriteWidth) / 2, y + (height - spriteHeight) / 2,
				spriteWidth, spriteHeight);
		super.extractRenderState(g, font, mx, my);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		private int width = 150;
		private Identifier sprite;
		private int spriteWidth, spriteHeight;
		private boolean tooltip;

		Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder sprite(Identifier sprite, int width, int height) {
			this.sprite = sprite;
			this.spriteWidth = width;
			this.spriteHeight = height;
			return this;
		}

		public Builder withTootip() {
			this.tooltip = true;
			return this;
		}

		public SpriteIconButton build() {
			SpriteIconButton button = new SpriteIconButton(width, message, onPress, sprite, spriteWidth, spriteHeight);
			if (tooltip) button.setTooltip(Tooltip.create(message));
			return button;
		}
	}
}
