// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
	private static final int BACKSPACE = 42;
	private String value = "";
	private int maxLength = 32;
	private @Nullable Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		setValue(value);
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}

	@Override
	protected void onClick(MouseButtonEvent click) {
		setFocused(true);
	}

	@Override
	public boolean charTyped(char c) {
		if (!isFocused() || !active) return false;
		setValue(value + c);
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent key) {
		if (!isFocused() || key.key() != BACKSPACE || value.isEmpty()) return false;
		// Always removes the last character; the game's EditBox deletes before its cursor.
		value = value.substring(0, value.length() - 1);
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, Font font, int mx, int my) {
		g.text(font, "[" + (value.isEmpty() && hint != null ? hint.getString() : value) + "_]", x, y, 0xFFFFFFFF);
	}
}
