// Stand-in for Fabric API's ClientSendMessageEvents: ALLOW_COMMAND, asked before a typed command goes on; the
// first listener that answers false stops it.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
	public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(listeners -> command -> {
		for (AllowCommand l : listeners) if (!l.allowSendCommandMessage(command)) return false;
		return true;
	});

	private ClientSendMessageEvents() {}

	public interface AllowCommand {
		boolean allowSendCommandMessage(String command);
	}
}
