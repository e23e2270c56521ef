// Stand-in for Minecraft's Display entities: a block or item shown at a position with a transformation and a view
// range.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	private Transformation transformation = new Transformation(null, null, null, null);
	private float viewRange = 1.0f;

	protected Display(EntityType<?> type, Level level) {
		super(type, level);
	}

	public void setTransformation(Transformation transformation) {
		this.transformation = transformation;
	}

	public void setViewRange(float viewRange) {
		this.viewRange = viewRange;
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState;

		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public void setBlockState(BlockState blockState) {
			this.blockState = blockState;
		}

		public BlockState getBlockState() {
			return blockState;
		}
	}

	public static class ItemDisplay extends Display {
		private ItemStack stack = ItemStack.EMPTY;
		private ItemDisplayContext transform = ItemDisplayContext.NONE;

		public ItemDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public void setItemStack(ItemStack stack) {
			this.stack = stack;
		}

		public void setItemTransform(ItemDisplayContext transform) {
			this.transform = transform;
		}
	}
}
