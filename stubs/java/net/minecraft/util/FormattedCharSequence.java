// Stand-in for Minecraft's FormattedCharSequence: a line of styled text ready to draw; here it keeps its text.
package net.minecraft.util;

public interface FormattedCharSequence {
	String text();

	static FormattedCharSequence of(String text) {
		return () -> text;
	}
}
