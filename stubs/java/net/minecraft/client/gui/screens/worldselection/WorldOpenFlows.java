// Stand-in for Minecraft's WorldOpenFlows: creating a world (its folder and level.dat) and opening one, which
// starts the integrated server over it with this client's player.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
	private final Minecraft minecraft;

	public WorldOpenFlows(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** Opens a saved world; a missing one runs onCancel. */
	public void openWorld(String id, Runnable onCancel) {
		if (!minecraft.getLevelSource().levelExists(id)) onCancel.run();
		else minecraft.joinWorld(id);
	}

	/** Writes the new world's folder and opens it; if it can't be written, back to the parent screen. */
	public void createFreshLevel(String id, LevelSettings settings, WorldOptions options,
			Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
		Path dir = minecraft.getLevelSource().getLevelPath(id);
		JsonObject dat = new JsonObject();
		dat.addProperty("name", settings.levelName());
		dat.addProperty("seed", options.seed());
		dat.addProperty("gameType", settings.gameType().name());
		dat.addProperty("difficulty", settings.difficultySettings().difficulty().name());
		JsonArray levels = new JsonArray();
		dimensions.apply(new RegistryAccess()).levels().forEach(level -> levels.add(level.identifier().toString()));
		dat.add("dimensions", levels);
		try {
			Files.createDirectories(dir);
			// Writes plain JSON here; the game's level.dat is gzip-compressed NBT.
			Files.writeString(dir.resolve(LevelStorageSource.LEVEL_DAT), dat.toString());
		} catch (IOException e) {
			minecraft.gui.setScreen(parent);
			return;
		}
		minecraft.joinWorld(id);
	}
}
