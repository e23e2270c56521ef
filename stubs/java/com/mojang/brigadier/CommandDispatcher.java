// Stand-in for Brigadier's CommandDispatcher: registered command trees, and running a typed line through them
// word by word (a literal child is tried before an argument).
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
		return command;
	}

	/** Whether a command of this name is registered. */
	public boolean knows(String name) {
		return roots.stream().anyMatch(r -> r.getName().equals(name));
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		List<ArgumentBuilder<S, ?>> options = roots;
		ArgumentBuilder<S, ?> node = null;
		// Splitting on whitespace means that, unlike Brigadier, no quoted argument can hold
		// spaces.
		for (String word : input.trim().split("\\s+")) {
			ArgumentBuilder<S, ?> next = null;
			CommandSyntaxException error = new CommandSyntaxException("Incorrect argument for command: " + word);
			for (ArgumentBuilder<S, ?> option : options.stream().sorted((a, b) -> Boolean.compare(
					!(a instanceof LiteralArgumentBuilder), !(b instanceof LiteralArgumentBuilder))).toList()) {
				try {
					arguments.put(option.getName(), option.parse(word));
					next = option;
					break;
				} catch (CommandSyntaxException e) {
					if (!(option instanceof LiteralArgumentBuilder)) error = e;
				}
			}
			if (next == null) throw error;
			node = next;
			options = node.getChildren();
		}
		if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}
}
