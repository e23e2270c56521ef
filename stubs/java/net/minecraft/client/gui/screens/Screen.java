// Stand-in for Minecraft's Screen: a full-window menu. Clicks go to the widget under the pointer (which takes the
// focus), keys and typed text to the focused widget, Escape to onClose.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	public static final int ESCAPE = 41;
	protected final Component title;
	public int width, height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<AbstractWidget> widgets = new ArrayList<>();

	protected Screen(Component title) {
		this.title = title;
	}

	/** Builds the screen for a window of this size, as opening it or resizing does. */
	public final void init(int width, int height) {
		this.minecraft = Minecraft.getInstance();
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		widgets.clear();
		init();
		ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
	}

	protected void init() {
	}

	public void tick() {
	}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	public boolean isPauseScreen() {
		return true;
	}

	public Component getTitle() {
		return title;
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	protected void removeWidget(AbstractWidget widget) {
		widgets.remove(widget);
	}

	/** The widgets, drawn and clicked in this order. */
	public List<AbstractWidget> children() {
		return widgets;
	}

	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		for (AbstractWidget widget : List.copyOf(widgets)) {
			if (widget.visible) widget.extractRenderState(g, font, mouseX, mouseY);
		}
	}

	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		for (AbstractWidget widget : List.copyOf(widgets)) {
			if (widget.isMouseOver(click.x(), click.y())) {
				widgets.forEach(w -> w.setFocused(w == widget));
				return widget.mouseClicked(click);
			}
		}
		widgets.forEach(w -> w.setFocused(false));
		return false;
	}

	public boolean keyPressed(KeyEvent key) {
		// Escape always closes here; the game's screens close on it only when shouldCloseOnEsc
		// allows.
		if (key.key() == ESCAPE) {
			onClose();
			return true;
		}
		for (AbstractWidget widget : List.copyOf(widgets)) {
			if (widget.isFocused() && widget.keyPressed(key)) return true;
		}
		return false;
	}

	public boolean charTyped(char c) {
		for (AbstractWidget widget : List.copyOf(widgets)) {
			if (widget.isFocused() && widget.charTyped(c)) return true;
		}
		return false;
	}

	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		return false;
	}
}
