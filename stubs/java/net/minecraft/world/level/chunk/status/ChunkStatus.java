// Stand-in for Minecraft's ChunkStatus: how far a chunk's generation has gone.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
	public static final ChunkStatus FEATURES = new ChunkStatus();

	private ChunkStatus() {}
}
