// Stand-in for Brigadier's CommandSyntaxException: a typed command that doesn't parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
