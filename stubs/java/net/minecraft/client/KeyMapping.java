// Stand-in for Minecraft's KeyMapping: a named action bound to a key (an SDL3/USB-HID scancode, A=4 ... Z=29);
// each press is queued until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class KeyMapping {
	/** The key mappings the game knows, each mod's added at registration. */
	public static final List<KeyMapping> ALL = new ArrayList<>();
	private final int key;
	private int clicks;

	/**
	 * Name and category are dropped; Minecraft's keeps both.
	 */
	public KeyMapping(String name, int key, Category category) {
		this.key = key;
	}

	/** A press of this key reaches every mapping bound to it (stand-in helper for the keyboard handler). */
	public static void click(int key) {
		for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clicks++;
	}

	public boolean consumeClick() {
		if (clicks == 0) return false;
		clicks--;
		return true;
	}

	public Component getTranslatedKeyMessage() {
		return Component.literal(key >= 4 && key <= 29 ? String.valueOf((char) ('A' + key - 4)) : "Key " + key);
	}

	public enum Category {
		GAMEPLAY
	}
}
