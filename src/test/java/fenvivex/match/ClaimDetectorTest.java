package fenvivex.match;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClaimDetectorTest {
    /**
     * JUnit makes a new instance per method, so each test gets a new server.
     */
    private final TestWorld w = new TestWorld(TestWorld.WORLD);

    @AfterEach
    void clear() {
        // The current match is static; clearing it stops claims from one test leaking into the
        // next.
        ActiveMatch.set(null);
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private static Block block(String path) {
        return BuiltInRegistries.BLOCK.getValue(mc(path));
    }

    private static ItemStack stack(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(mc(path)));
    }

    private static ItemStack potion(String potion) {
        ItemStack stack = new ItemStack(Items.POTION);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.get(mc(potion)).orElseThrow()));
        return stack;
    }

    @Test
    void heldInInventoryCursorOrGridClaimsObtainSquares() {
        // Six picks make a 3x3 board; squares 6 to 8 are padding.
        w.match(true, "ITEM bone", "ITEM egg", "ITEM stick", "POTION swiftness", "POTION night_vision", "ITEM dirt MINE");
        w.player.getInventory().setItem(7, stack("bone"));
        w.player.containerMenu.setCarried(stack("egg"));
        w.player.inventoryMenu.getCraftSlots().setItem(3, stack("stick"));
        w.player.getInventory().add(potion("swiftness"));
        // A plain potion with no contents, which must not claim the night_vision square (4).
        w.player.getInventory().add(new ItemStack(Items.POTION));
        // Dirt in the inventory must not claim its MINE square (5).
        w.player.getInventory().add(stack("dirt"));
        w.tick(5);
        assertEquals(List.of(0, 1, 2, 3), w.claimed(), "a potion needs its own potion; a Mine square isn't claimed by holding");
    }

    @Test
    void breakingABlockClaimsOnlyItsMineSquare() {
        w.match(true, "ITEM stone MINE", "ITEM dirt", "ITEM oak_log TOUCH");
        for (String b : new String[] {"stone", "dirt", "oak_log"}) {
            // Each block gets its own z from its name length (5, 4, 7), so none overwrites
            // another.
            BlockPos pos = new BlockPos(5, 64, b.length());
            w.level.setBlockAndUpdate(pos, block(b).defaultBlockState());
            assertTrue(w.player.breakBlock(pos));
        }
        // Breaking dirt doesn't claim its OBTAIN square, and breaking the oak log doesn't claim
        // its TOUCH square.
        assertEquals(List.of(0), w.claimed());
    }

    @Test
    void standingOnOrInABlockClaimsItsTouchSquare() {
        w.match(true, "ITEM sand TOUCH", "ITEM clay TOUCH", "ITEM obsidian TOUCH", "ITEM stone");
        // The player stands in block 0,64,0: sand is under the feet and clay one block above, and
        // both count as touched; obsidian three blocks away does not.
        w.level.setBlockAndUpdate(new BlockPos(0, 63, 0), block("sand").defaultBlockState());
        w.level.setBlockAndUpdate(new BlockPos(0, 65, 0), block("clay").defaultBlockState());
        w.level.setBlockAndUpdate(new BlockPos(3, 64, 0), block("obsidian").defaultBlockState());
        // Stone at the player's own block is an OBTAIN square, so touching it claims nothing.
        w.level.setBlockAndUpdate(new BlockPos(0, 64, 0), block("stone").defaultBlockState());
        w.tick(1);
        assertEquals(List.of(0, 1), w.claimed());
    }

    @Test
    void enteringABiomeClaimsItsSquare() {
        w.match(true, "BIOME desert");
        w.tick(5);
        // The spawn spot isn't desert, so nothing is claimed until the biome is changed under the
        // player.
        assertTrue(w.claims.isEmpty());
        w.level.setBiome(w.player.blockPosition(), w.server.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(mc("desert")).orElseThrow());
        w.tick(5);
        assertEquals(List.of(0), w.claimed());
    }

    @Test
    void effectsClaimWhileOnAndInstantOnesThroughTheHook() {
        w.match(true, "EFFECT speed", "EFFECT poison", "EFFECT instant_health");
        w.player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.get(mc("speed")).orElseThrow(), 200));
        // Poison is never applied, so square 1 stays unclaimed.
        w.tick(5);
        assertEquals(List.of(0), w.claimed());
        // What HealOrHarmMobEffectMixin calls when an instant health effect hits a player.
        ClaimDetector.onInstantEffect(w.player, BuiltInRegistries.MOB_EFFECT.getValue(mc("instant_health")));
        assertEquals(List.of(0, 2), w.claimed());
    }

    @Test
    void killsByOrCreditedToAPlayerClaimMobSquares() {
        w.match(true, "MOB zombie", "MOB creeper", "MOB creeper charged", "MOB skeleton", "MOB spider");
        // Killed by generic damage with no player involved, so its square (3) stays unclaimed.
        Mob skeleton = new Mob(TestWorld.type("skeleton"), w.level);
        skeleton.hurt(w.level.damageSources().generic(), 100);
        Mob spider = new Mob(TestWorld.type("spider"), w.level);
        // One hit from the player first, so the later generic kill is still credited to the player
        // and claims the spider square (4).
        spider.hurt(w.level.damageSources().playerAttack(w.player), 1);
        spider.hurt(w.level.damageSources().generic(), 100);
        Mob zombie = new Mob(TestWorld.type("zombie"), w.level);
        zombie.setHealth(1);
        assertTrue(w.player.attack(zombie));
        Creeper creeper = new Creeper(TestWorld.type("creeper"), w.level);
        creeper.setHealth(1);
        w.player.attack(creeper);
        assertEquals(List.of(0, 1, 4), w.claimed(), "a creeper that isn't powered doesn't count as charged");
        Creeper charged = new Creeper(TestWorld.type("creeper"), w.level);
        charged.setPowered(true);
        charged.setHealth(1);
        w.player.attack(charged);
        assertEquals(List.of(0, 1, 2, 4), w.claimed());
    }

    @Test
    void nothingIsClaimedInAnotherWorldOrBeforePlaying() {
        // match() always builds the match for WORLD, so a server on another folder isn't that
        // match's world.
        TestWorld other = new TestWorld("other-world");
        other.match(true, "ITEM bone", "ITEM stone MINE");
        other.player.getInventory().add(stack("bone"));
        other.level.setBlockAndUpdate(BlockPos.containing(1, 64, 1), block("stone").defaultBlockState());
        other.player.breakBlock(BlockPos.containing(1, 64, 1));
        other.tick(5);
        assertTrue(other.claims.isEmpty());
        // Not playing, so holding a bone asks for nothing.
        w.match(false, "ITEM bone");
        w.player.getInventory().add(stack("bone"));
        w.tick(5);
        assertTrue(w.claims.isEmpty());
    }
}
