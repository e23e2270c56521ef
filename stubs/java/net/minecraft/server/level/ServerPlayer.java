// Stand-in for Minecraft's ServerPlayer: a player on the server. Its actions fire the Fabric events where the game
// does: breakBlock (AttackBlockCallback, then PlayerBlockBreakEvents.BEFORE and AFTER), useItem, useBlock, attack
// (AttackEntityCallback, then the hit) and interactOn. What the server sends its client is recorded in `sent`.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class ServerPlayer extends Player {
	/** What the server sent this player's client, in order (stand-in for its connection). */
	public final List<String> sent = new ArrayList<>();
	private final MinecraftServer server;
	private final ServerLevel level;

	public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid) {
		super(level, uuid);
		this.server = server;
		this.level = level;
	}

	@Override
	public ServerLevel level() {
		return level;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public PermissionSet permissions() {
		// Always ALL here, whatever operator level the player holds in the game.
		return LevelBasedPermissionSet.ALL;
	}

	/** The player breaks the block at pos with the main hand; false when an event stops it. */
	public boolean breakBlock(BlockPos pos) {
		if (AttackBlockCallback.EVENT.invoker().interact(this, level, InteractionHand.MAIN_HAND, pos, Direction.UP)
				!= InteractionResult.PASS) return false;
		BlockState state = level.getBlockState(pos);
		// The block entity is always null here; the game passes the block's own, if it has one.
		if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, this, pos, state, null)) return false;
		level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, this, pos, state, null);
		return true;
	}

	public InteractionResult useItem(InteractionHand hand) {
		return UseItemCallback.EVENT.invoker().interact(this, level, hand);
	}

	public InteractionResult useBlock(InteractionHand hand, BlockHitResult hit) {
		return UseBlockCallback.EVENT.invoker().interact(this, level, hand, hit);
	}

	/** A hit with the fist (1 damage), unless AttackEntityCallback stops it; false when stopped or not hurt. */
	public boolean attack(Entity target) {
		if (AttackEntityCallback.EVENT.invoker().interact(this, level, InteractionHand.MAIN_HAND, target,
				new EntityHitResult(target)) != InteractionResult.PASS) return false;
		return target instanceof LivingEntity living && living.hurt(level.damageSources().playerAttack(this), 1);
	}

	public InteractionResult interactOn(Entity target, InteractionHand hand) {
		return UseEntityCallback.EVENT.invoker().interact(this, level, hand, target, new EntityHitResult(target));
	}
}
