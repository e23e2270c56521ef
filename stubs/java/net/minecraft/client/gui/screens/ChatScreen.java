// Stand-in for Minecraft's chat input: a typed line is said in chat, or run as a command ("/..."): first
// Fabric's ALLOW_COMMAND, then the client commands, else the server, which knows none here.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
	public ChatScreen() {
		super(Component.translatable("chat_screen.title"));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	public void handleChatInput(String text) {
		var chat = minecraft.gui.hud.getChat();
		if (!text.startsWith("/")) {
			chat.addClientSystemMessage(Component.literal("<" + minecraft.getUser().getName() + "> " + text));
			return;
		}
		String command = text.substring(1);
		if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) return;
		if (!ClientCommands.execute(command))
			chat.addClientSystemMessage(Component.literal("Unknown or incomplete command: " + text));
	}
}
