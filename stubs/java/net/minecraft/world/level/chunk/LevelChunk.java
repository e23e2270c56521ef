// Stand-in for Minecraft's LevelChunk: a chunk of a level, its sections built from the level's block states when
// asked for (none where a section holds no block).
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
	private final Level level;

	public LevelChunk(Level level, ChunkPos pos) {
		super(pos);
		this.level = level;
	}

	@Override
	public LevelChunkSection[] getSections() {
		// Built afresh on each call, null where a section is empty; Minecraft's sections are live
		// and never null.
		LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];
		for (Map.Entry<BlockPos, BlockState> e : level.blocksIn(getPos()).entrySet()) {
			BlockPos pos = e.getKey();
			int index = (pos.getY() >> 4) - MIN_SECTION;
			if (index < 0 || index >= SECTIONS) continue;
			if (sections[index] == null) sections[index] = new LevelChunkSection();
			sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, e.getValue());
		}
		return sections;
	}

	@Override
	public Set<BlockPos> getBlockEntitiesPos() {
		Set<BlockPos> found = new HashSet<>();
		for (BlockPos pos : level.blocksIn(getPos()).keySet()) if (level.getBlockEntity(pos) != null) found.add(pos);
		return found;
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return level.getBlockEntity(pos);
	}
}
