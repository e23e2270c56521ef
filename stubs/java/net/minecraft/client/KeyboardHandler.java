// Stand-in for Minecraft's KeyboardHandler: holds the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
	/** The clipboard's text (stand-in helper field). */
	public String clipboard = "";

	public void setClipboard(String text) {
		// Only stores the text; the game's KeyboardHandler puts it on the system clipboard.
		clipboard = text;
	}
}
