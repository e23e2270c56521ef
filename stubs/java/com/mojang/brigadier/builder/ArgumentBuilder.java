// Stand-in for Brigadier's ArgumentBuilder: a command node with its children and what it runs; the built tree
// is the builders themselves.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.jspecify.annotations.Nullable;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
	private @Nullable Command<S> command;

	protected abstract T getThis();

	public abstract String getName();

	/** The word's value for this node; a literal's own name, else the argument's parsed value. */
	public abstract Object parse(String word) throws CommandSyntaxException;

	public T then(ArgumentBuilder<S, ?> child) {
		children.add(child);
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public List<ArgumentBuilder<S, ?>> getChildren() {
		return children;
	}

	public @Nullable Command<S> getCommand() {
		return command;
	}
}
