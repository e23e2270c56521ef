// Stand-in for Fabric API's client commands: the node builders, and the dispatcher of the world joined, which
// takes a typed command before the server does.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ClientCommands {
	private static @Nullable CommandDispatcher<FabricClientCommandSource> dispatcher;

	private ClientCommands() {}

	public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** A new dispatcher for the world just joined, filled by the registration callbacks (stand-in helper). */
	public static void rebuild() {
		dispatcher = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {});
	}

	/** Runs a client command; false when none of that name is known, so the line goes on to the server. */
	public static boolean execute(String command) {
		CommandDispatcher<FabricClientCommandSource> d = dispatcher;
		if (d == null || !d.knows(command.trim().split("\\s+")[0])) return false;
		try {
			d.execute(command, new FabricClientCommandSource() {});
		} catch (CommandSyntaxException e) {
			// Plain text here; Fabric shows the error in red with the failing input.
			Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Component.literal(e.getMessage()));
		}
		return true;
	}
}
