package fenvivex.match;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FreezeTest {
    @AfterEach
    void clear() {
        ActiveMatch.set(null);
    }

    @Test
    void waitingAndCountdownPinPlayersAndStopDamageAndActionsUntilPlay() {
        TestWorld w = new TestWorld(TestWorld.WORLD);
        // A second player 30 blocks away, whose movement is checked while the first stays put.
        ServerPlayer other = w.join(30, 70, -4);
        ActiveMatch m = w.match(false, "ITEM bone");
        BlockPos pos = new BlockPos(2, 64, 2);
        w.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        Mob zombie = new Mob(TestWorld.type("zombie"), w.level);

        // A countdown a minute away keeps the match out of PLAYING for the whole first half.
        m.startCountdown(System.currentTimeMillis() + 60_000);
        other.setDeltaMovement(new Vec3(1, 0, 0));
        w.tick(2);
        assertEquals(w.player.position(), other.position(), "pulled to the first player's spot");
        assertEquals(Vec3.ZERO, other.getDeltaMovement());
        assertFalse(other.hurt(w.level.damageSources().playerAttack(w.player), 5));
        assertEquals(20, other.getHealth());
        assertTrue(zombie.hurt(w.level.damageSources().playerAttack(w.player), 5), "only players are spared");
        assertFalse(w.player.breakBlock(pos));
        BlockHitResult hit = new BlockHitResult(Vec3.ZERO, Direction.UP, pos, false);
        assertEquals(InteractionResult.FAIL, w.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.FAIL, w.player.useBlock(InteractionHand.MAIN_HAND, hit));
        assertEquals(InteractionResult.FAIL, w.player.interactOn(zombie, InteractionHand.MAIN_HAND));
        assertFalse(w.player.attack(zombie));
        // 15 is what the earlier hurt of 5 left; the blocked attack took nothing more.
        assertEquals(15, zombie.getHealth());

        // A start time in the past puts the match straight into PLAYING.
        m.startCountdown(System.currentTimeMillis() - 1);
        other.setDeltaMovement(new Vec3(1, 0, 0));
        w.tick(2);
        // Pulled to the player's x while frozen, then moving 1 a tick for 2 ticks gives player x +
        // 2.
        assertEquals(w.player.position().x + 2, other.position().x, "free to move once playing");
        assertTrue(other.hurt(w.level.damageSources().playerAttack(w.player), 5));
        assertTrue(w.player.breakBlock(pos));
        assertEquals(InteractionResult.PASS, w.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.PASS, w.player.useBlock(InteractionHand.MAIN_HAND, hit));
        assertEquals(InteractionResult.PASS, w.player.interactOn(zombie, InteractionHand.MAIN_HAND));
        assertTrue(w.player.attack(zombie));
    }
}
