// Stand-in for Minecraft's ChunkAccess: a 16-wide column of the world in 16-high sections, from Y -64 up, with
// its block entities.
package net.minecraft.world.level.chunk;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The section range is fixed here; Minecraft's follows the level's height.
 */
public abstract class ChunkAccess {
	protected static final int MIN_SECTION = -4;
	protected static final int SECTIONS = 24;

	private final ChunkPos pos;

	protected ChunkAccess(ChunkPos pos) {
		this.pos = pos;
	}

	public ChunkPos getPos() {
		return pos;
	}

	public int getSectionYFromSectionIndex(int index) {
		return MIN_SECTION + index;
	}

	public abstract LevelChunkSection[] getSections();

	public abstract Set<BlockPos> getBlockEntitiesPos();

	public abstract @Nullable BlockEntity getBlockEntity(BlockPos pos);
}
