// Stand-in for Minecraft's Component: chat text, literal or by translation key, with siblings.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
	String getString();

	MutableComponent copy();

	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.of(getString());
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key);
	}

	static MutableComponent empty() {
		return literal("");
	}
}
