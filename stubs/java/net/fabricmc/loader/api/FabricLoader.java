// Stand-in for Fabric Loader: the game and config folders, and the mods found on the class path by their
// fabric.mod.json, with their entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private Path gameDir = Path.of("run").toAbsolutePath();
	private final List<JsonObject> mods = new ArrayList<>();
	private final Set<String> ids = new HashSet<>();

	private FabricLoader() {
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
					mods.add(mod);
					ids.add(mod.get("id").getAsString());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return gameDir;
	}

	/** Sets the game folder, as the launcher's --gameDir does (stand-in helper). */
	public void setGameDir(Path dir) {
		gameDir = dir.toAbsolutePath().normalize();
	}

	public Path getConfigDir() {
		Path dir = gameDir.resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dir;
	}

	public boolean isModLoaded(String id) {
		// Unlike Fabric, built-in ids such as minecraft or java are not loaded here.
		return ids.contains(id);
	}

	/** Every mod's entrypoints of this kind ("main", "client"), made with their no-argument constructors. */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (JsonObject mod : mods) {
			if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
			for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
				try {
					// Unlike Fabric, only class names work, not Class::member references.
					out.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Couldn't create entrypoint " + name, e);
				}
			}
		}
		return out;
	}
}
