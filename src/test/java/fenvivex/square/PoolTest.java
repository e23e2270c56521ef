package fenvivex.square;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

import org.junit.jupiter.api.Test;

class PoolTest {
    @Test
    void shippedPoolParses() {
        // 16 lowercase hex characters.
        assertTrue(Pool.hash().matches("[0-9a-f]{16}"));
        // && binds tighter than ||: an obtainable square counts only with a tier from 1 to 10,
        // while any minable or touchable square counts whatever its tier.
        long usable = Pool.squares().stream().filter(q -> q.obtainable(false) && q.tier() >= 1 && q.tier() <= 10
                || q.minable(false) || q.touchable(false)).count();
        assertTrue(usable >= 100, "every board size fills");
        for (Square.Kind kind : Square.Kind.values()) {
            assertTrue(Pool.squares().stream().anyMatch(q -> q.kind() == kind), kind.name());
        }
        assertTrue(Pool.squares().stream().anyMatch(Square::charged));
        // squares() is read-only, so callers can't change the shared pool.
        assertThrows(UnsupportedOperationException.class, () -> Pool.squares().clear());
    }

    @Test
    void squareMatchesItemsAndPotionsByName() {
        Square stone = Pool.squares().stream().filter(q -> q.kind() == Square.Kind.ITEM).findFirst().orElseThrow();
        assertTrue(stone.matches(new ItemStack(stone.item())));
        assertFalse(stone.matches(ItemStack.EMPTY));
        // A POTION square matches by the potion in the stack's contents, not just by the bottle
        // item.
        Square potion = new Square(Square.Kind.POTION, Identifier.parse("potion"), Identifier.parse("swiftness"),
                null, null, 5, false, 0, false, 0, false);
        ItemStack held = new ItemStack(Items.POTION);
        assertFalse(potion.matches(held), "no potion contents");
        held.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS,
                new PotionContents(BuiltInRegistries.POTION.get(Identifier.parse("slowness")).orElseThrow()));
        assertFalse(potion.matches(held));
        held.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS,
                new PotionContents(BuiltInRegistries.POTION.get(Identifier.parse("swiftness")).orElseThrow()));
        assertTrue(potion.matches(held));
        Square mob = Pool.squares().stream().filter(q -> q.kind() == Square.Kind.MOB).findFirst().orElseThrow();
        // A MOB square matches no item stack.
        assertFalse(mob.matches(new ItemStack(Items.EGG)));
    }
}
