package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import fenvivex.client.ui.BoardScreen;
import fenvivex.client.ui.ResultsScreen;
import fenvivex.match.ActiveMatch;
import fenvivex.square.Pool;
import fenvivex.square.Square;
import fenvivex.square.Square.Kind;
import fenvivex.square.Square.Mode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Solo practice from the menu's Play solo to its results: world, clock, claims, board, HUD, toasts. */
class SoloTest {
    static {
        Client.init();
    }

    @AfterEach
    void reset() {
        Client.reset();
    }

    /** The player gets the square as the game would: holds it, mines it, stands on it, is in it, has it, kills it. */
    private static void claim(int square, Mode mode) {
        Square s = Pool.squares().get(square);
        ServerPlayer me = Client.player();
        ServerLevel level = me.level();
        BlockPos feet = me.blockPosition();
        // For OBTAIN the square's kind picks the action; other modes go by the mode itself.
        switch (mode == Mode.OBTAIN ? s.kind().name() : mode.name()) {
            case "ITEM" -> me.getInventory().add(new ItemStack(s.item()));
            case "MINE" -> {
                // One block east of the feet, put there and broken in place.
                BlockPos pos = new BlockPos(feet.getX() + 1, feet.getY(), feet.getZ());
                level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.getValue(s.id()).defaultBlockState());
                assertTrue(me.breakBlock(pos));
            }
            // Placed under the feet, so the player stands on it.
            case "TOUCH" -> level.setBlockAndUpdate(new BlockPos(feet.getX(), feet.getY() - 1, feet.getZ()),
                    BuiltInRegistries.BLOCK.getValue(s.id()).defaultBlockState());
            case "BIOME" -> level.setBiome(feet, MC.getSingleplayerServer().registryAccess().lookupOrThrow(Registries.BIOME)
                    .get(s.id()).orElseThrow());
            case "EFFECT" -> me.addEffect(new MobEffectInstance(s.effect(), 600));
            case "MOB" -> {
                Entity mob = s.entityType().create(level, EntitySpawnReason.COMMAND);
                mob.setPos(feet.getX() + 2, feet.getY(), feet.getZ());
                level.addFreshEntity(mob);
                while (mob.isAlive()) me.attack(mob);
            }
            default -> throw new AssertionError(s);
        }
        // Gives the game ticks to notice the change before the caller checks.
        Client.tick(6);
    }

    @Test
    void soloGameFromPlaySolo() {
        Client.play("3×3");
        ActiveMatch m = Client.match();
        assertEquals(m.worldId, MatchWorlds.currentWorldId());
        assertTrue(MC.getLevelSource().levelExists(m.worldId));
        Client.tick(1);
        assertTrue(Client.text().contains("Checking your spawn to set the clock..."), Client.text());
        // 10 × 60,000 = 600,000 ms, shown below as 10:00.
        m.setClock(10 * 60_000);
        Client.tick(1);
        assertEquals(ActiveMatch.Phase.COUNTDOWN, m.phase());
        assertTrue(Client.text().contains("10:00 left"), Client.text());
        // Countdown set in the past, so play starts at once.
        m.startCountdown(System.currentTimeMillis() - 1);

        int biome = 0;
        while (Pool.squares().get(Client.find(Kind.BIOME, Mode.OBTAIN, biome)).id().getPath().equals("plains")) biome++;
        int[] squares = {Client.find(Kind.ITEM, Mode.OBTAIN), Client.find(Kind.ITEM, Mode.MINE),
                Client.find(Kind.ITEM, Mode.TOUCH), Client.find(Kind.BIOME, Mode.OBTAIN, biome),
                Client.find(Kind.EFFECT, Mode.OBTAIN), Client.find(Kind.MOB, Mode.OBTAIN)};
        Mode[] modes = {Mode.OBTAIN, Mode.MINE, Mode.TOUCH, Mode.OBTAIN, Mode.OBTAIN, Mode.OBTAIN};
        // Board indices 0 to 5 hold the six claimed squares; 6 to 8 are three more items to fill
        // 3×3.
        Client.board(squares[0], modes[0], squares[1], modes[1], squares[2], modes[2], squares[3], modes[3],
                squares[4], modes[4], squares[5], modes[5], Client.find(Kind.ITEM, Mode.OBTAIN, 1), Mode.OBTAIN,
                Client.find(Kind.ITEM, Mode.OBTAIN, 2), Mode.OBTAIN, Client.find(Kind.ITEM, Mode.OBTAIN, 3), Mode.OBTAIN);
        claim(squares[5], modes[5]);
        // Board index 5 is the mob square; owner 0 is the player.
        assertEquals(0, m.owner(5));
        assertTrue(Client.text().contains("You 1"), Client.text());
        MC.keyPress(5);
        Client.tick(1);
        assertInstanceOf(BoardScreen.class, Client.screen());
        MC.click(cellX(2, 3), 49 + 60 + 30, 0, false);
        assertTrue(Client.text().contains("Claimed by you"), Client.text());
        // The first press keeps the board but drops the hint; the second closes it.
        MC.keyPress(41);
        assertInstanceOf(BoardScreen.class, Client.screen());
        assertFalse(Client.text().contains("Click anywhere to close"));
        MC.keyPress(41);
        assertNull(Client.screen());

        // With the mob, five of nine squares, more than half, so the game ends.
        for (int i = 0; i < 4; i++) claim(squares[i], modes[i]);
        assertInstanceOf(ResultsScreen.class, Client.screen());
        // One toast for each of the five claims.
        assertEquals(5, MC.gui.toastManager().added.size());
        assertTrue(Client.text().startsWith("Bingo! | More than half the board in time"), Client.text());
        Client.click("New board");
        assertNotEquals(m.worldId, Client.match().worldId);
        assertEquals(Client.match().worldId, MatchWorlds.currentWorldId());
    }

    /** The middle of the cell in this column of a full-width board of this size. */
    private static int cellX(int col, int size) {
        // For size 3: min(120, 624 / 3 = 208) is 120; margin (640 − 360) / 2 = 140, so column 2's
        // middle is 140 + 240 + 60 = 440.
        int cell = Math.min(120, (640 - 16) / size);
        return (640 - size * cell) / 2 + col * cell + cell / 2;
    }

    @Test
    void timeRunsOutOrThePlayerGivesUp() {
        Client.play("2×2");
        String world = Client.match().worldId;
        // A 1 ms clock, so the next tick ends the game.
        Client.start(1);
        Client.tick(1);
        assertInstanceOf(ResultsScreen.class, Client.screen());
        assertTrue(Client.text().startsWith("Out of time | The clock ran out"), Client.text());
        Client.click("Main menu");
        // Main menu stops the server; the spent world folder is gone a tick later.
        assertNull(MC.getSingleplayerServer());
        Client.tick(1);
        assertFalse(Files.exists(MC.getLevelSource().getLevelPath(world)));

        Client.play("2×2");
        Client.start(600_000);
        MC.keyPress(5);
        Client.tick(1);
        Client.click("Give up");
        // Give up only asks; the board stays until it is confirmed.
        assertInstanceOf(BoardScreen.class, Client.screen());
        Client.click("Really give up?");
        assertTrue(Client.text().startsWith("You gave up | Gave up"), Client.text());
    }
}
