// Stand-in for Minecraft's AbstractWidget: a labelled box on a screen that takes clicks, keys and typed text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class AbstractWidget {
	public boolean active = true;
	public boolean visible = true;
	protected int x, y, width, height;
	private Component message;
	private @Nullable Tooltip tooltip;
	private boolean focused;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public Component getMessage() {
		return message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	public @Nullable Tooltip getTooltip() {
		return tooltip;
	}

	public void setTooltip(@Nullable Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isMouseOver(double mx, double my) {
		return visible && mx >= x && my >= y && mx < x + width && my < y + height;
	}

	/** A click inside the widget: acts when active, and is taken either way. */
	public boolean mouseClicked(MouseButtonEvent click) {
		// Any button counts and an inactive widget still takes the click; the game's widgets act
		// only when active and visible.
		if (!isMouseOver(click.x(), click.y())) return false;
		if (active) onClick(click);
		return true;
	}

	protected void onClick(MouseButtonEvent click) {
	}

	public boolean keyPressed(KeyEvent key) {
		return false;
	}

	public boolean charTyped(char c) {
		return false;
	}

	/** Records the label and, under the pointer, the tooltip. */
	public void extractRenderState(GuiGraphicsExtractor g, Font font, int mx, int my) {
		g.text(font, "[" + message.getString() + "]", x, y, 0xFFFFFFFF);
		if (tooltip != null && isMouseOver(mx, my)) {
			g.setTooltipForNextFrame(font, font.split(tooltip.message(), 200), mx, my);
		}
	}
}
