// Stand-in for Minecraft's LevelStorageSource: the saves folder; a world is a folder there holding level.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public class LevelStorageSource {
	public static final String LEVEL_DAT = "level.dat";
	private final Path baseDir;

	public LevelStorageSource(Path baseDir) {
		this.baseDir = baseDir;
	}

	public Path getBaseDir() {
		return baseDir;
	}

	public Path getLevelPath(String id) {
		return baseDir.resolve(id);
	}

	public boolean levelExists(String id) {
		return Files.isRegularFile(getLevelPath(id).resolve(LEVEL_DAT));
	}

	public LevelCandidates findLevelCandidates() {
		if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
		try (Stream<Path> dirs = Files.list(baseDir)) {
			return new LevelCandidates(dirs.map(p -> p.getFileName().toString()).filter(this::levelExists).sorted().toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
		return CompletableFuture.supplyAsync(() -> candidates.ids().stream().map(LevelSummary::new).toList());
	}

	public LevelStorageAccess createAccess(String id) throws IOException {
		return new LevelStorageAccess(getLevelPath(id));
	}

	public record LevelCandidates(List<String> ids) {
	}

	/** One world's folder, opened for changes. */
	public static class LevelStorageAccess implements AutoCloseable {
		private final Path dir;

		LevelStorageAccess(Path dir) {
			this.dir = dir;
		}

		public void deleteLevel() throws IOException {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
			}
		}

		/**
		 * Does nothing; Minecraft's close releases the world folder's session lock.
		 */
		@Override
		public void close() {
		}
	}
}
