// Stand-in for Minecraft's BlockState: a block as placed in the world.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block) {
		this(block, Map.of());
	}

	private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = values;
	}

	public boolean isAir() {
		return block == Blocks.AIR;
	}

	/**
	 * Any liquid counts as a source here, whatever its level.
	 */
	public FluidState getFluidState() {
		return block instanceof LiquidBlock ? FluidState.SOURCE : FluidState.EMPTY;
	}

	public boolean requiresCorrectToolForDrops() {
		return block.requiresTool();
	}

	public float getDestroySpeed(Level level, BlockPos pos) {
		return block.destroyTime();
	}

	public VoxelShape getCollisionShape(Level level, BlockPos pos) {
		return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
	}

	public Collection<Property<?>> getProperties() {
		return block.properties();
	}

	/**
	 * Accepts any property; Minecraft's throws for one the block does not have.
	 */
	public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
		Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
		changed.put(property, value);
		return new BlockState(block, changed);
	}

	/** Air and fluids aren't drawn as block models. */
	public net.minecraft.world.level.block.RenderShape getRenderShape() {
		return isAir() || block instanceof LiquidBlock
				? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public String toString() {
		return block.toString();
	}
}
