// Stand-in for Minecraft's chat: the lines shown in chat, oldest first.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
	/** Every line added since the game started (stand-in for the chat history). */
	public final List<Component> messages = new ArrayList<>();

	public void addClientSystemMessage(Component message) {
		// Nothing is ever dropped; the game's chat keeps a limited history.
		messages.add(message);
	}
}
