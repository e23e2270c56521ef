// Stand-in for Minecraft's language data: the mod's en_us.json from the class path; the game's own keys, which
// aren't here, read as their last part made into words ("item.minecraft.oak_log" -> "Oak Log").
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

public final class Language {
	private static final Map<String, String> STRINGS = new HashMap<>();

	static {
		try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft-bingo/lang/en_us.json")) {
			if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
					.entrySet().forEach(e -> STRINGS.put(e.getKey(), e.getValue().getAsString()));
		} catch (Exception ignored) {
		}
	}

	private Language() {}

	public static String get(String key) {
		String text = STRINGS.get(key);
		if (text != null) return text;
		// Missing keys become words here; the game's Language shows the key itself.
		String last = key.substring(key.lastIndexOf('.') + 1);
		StringBuilder out = new StringBuilder();
		for (String word : last.split("_")) {
			if (word.isEmpty()) continue;
			if (!out.isEmpty()) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.toString();
	}
}
