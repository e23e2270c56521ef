// Stand-in for Minecraft's MutableComponent: a component that takes siblings and a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
	private final @Nullable String text;
	private final @Nullable String key;
	private final List<Component> siblings = new ArrayList<>();
	private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
	private @Nullable Integer color;

	MutableComponent(@Nullable String text, @Nullable String key) {
		this.text = text;
		this.key = key;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String sibling) {
		return append(Component.literal(sibling));
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting f : formats) {
			this.formats.add(f);
			if (f.getColor() != null) color = f.getColor();
		}
		return this;
	}

	public MutableComponent withColor(int color) {
		this.color = color;
		return this;
	}

	/** The colour the text is drawn in, or null for the default (stand-in helper for the recorded frame). */
	public @Nullable Integer color() {
		return color;
	}

	@Override
	public String getString() {
		StringBuilder out = new StringBuilder(text != null ? text : Language.get(key));
		for (Component sibling : siblings) out.append(sibling.getString());
		return out.toString();
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(text, key);
		copy.siblings.addAll(siblings);
		copy.formats.addAll(formats);
		copy.color = color;
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
				&& siblings.equals(c.siblings) && formats.equals(c.formats) && Objects.equals(color, c.color);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, key, siblings, formats, color);
	}

	@Override
	public String toString() {
		return getString();
	}
}
