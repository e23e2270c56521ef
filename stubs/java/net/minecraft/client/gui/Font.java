// Stand-in for Minecraft's Font: fixed-width text, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int CHAR = 6;

	public int width(String text) {
		return text.length() * CHAR;
	}

	public int width(Component text) {
		return width(text.getString());
	}

	public int width(FormattedCharSequence text) {
		return width(text.text());
	}

	public String plainSubstrByWidth(String text, int width) {
		return text.substring(0, Math.max(0, Math.min(text.length(), width / CHAR)));
	}

	/** Word-wrapped lines no wider than {@code width}; a word longer than a line is cut. */
	public List<FormattedCharSequence> split(Component text, int width) {
		int max = Math.max(1, width / CHAR);
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String para : text.getString().split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				while (word.length() > max) {
					if (!line.isEmpty()) lines.add(FormattedCharSequence.of(line.toString()));
					line.setLength(0);
					lines.add(FormattedCharSequence.of(word.substring(0, max)));
					word = word.substring(max);
				}
				if (!line.isEmpty() && line.length() + 1 + word.length() > max) {
					lines.add(FormattedCharSequence.of(line.toString()));
					line.setLength(0);
				}
				if (!line.isEmpty()) line.append(' ');
				line.append(word);
			}
			lines.add(FormattedCharSequence.of(line.toString()));
		}
		return lines;
	}
}
