package fenvivex.client;

import static fenvivex.client.Client.MC;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import fenvivex.SecretCommands;
import fenvivex.helper.Helper;
import fenvivex.square.Pool;
import fenvivex.square.Square;
import fenvivex.square.Square.Mode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The secret chat commands: the helper's toggle and advice in a match world, and commands enabled. */
class HelperClientTest {
    static {
        Client.init();
    }

    @AfterEach
    void reset() {
        Client.reset();
    }

    @Test
    void helperIsToggledAndAdvisesInChatHudAndOutlines() {
        Client.play("1×1");
        Client.start(600_000);
        List<Square> pool = Pool.squares();
        int planks = 0;
        while (!pool.get(planks).id().getPath().equals("oak_planks")) planks++;
        Client.board(planks, Mode.OBTAIN);
        var server = MC.getSingleplayerServer();
        server.getPlayerList().setViewDistance(2);
        // Three blocks along +x, which the advice reports as 3m E.
        BlockPos log = new BlockPos(3, 64, 0);
        Client.player().level().setBlockAndUpdate(log, BuiltInRegistries.BLOCK.getValue(mc("oak_log")).defaultBlockState());
        // One log from the block and four planks from one log, so the plan has two steps.
        server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).register(mc("blocks/oak_log"),
                new LootTable(LootContextParamSets.BLOCK, List.of(new LootTable.Pool(1, List.of(new LootTable.Entry(item("oak_log"), 1, 1, 1))))));
        server.getRecipeManager().add(mc("oak_planks"),
                new ShapelessRecipe(List.of(Ingredient.of(item("oak_log"))), new ItemStackTemplate(item("oak_planks"), 4)));

        // Extra space and mixed case still turn the helper on; lower case turns it off below.
        MC.chat("/random  HelpHehe");
        assertEquals(List.of("Helper on"), Client.chat());
        // Up to 200 ticks for a plan, then one more for its chat line.
        for (int i = 0; i < 200 && Helper.plan() == null; i++) Client.tick(1);
        Client.tick(1);
        assertEquals("[1/2] Oak Planks: Mine Oak Log → to make Oak Planks · 3m E", Client.chat().get(1));
        assertTrue(Client.text().contains("Oak Planks  ·  2 steps | 1. Mine Oak Log → to make Oak Planks | 2. Craft 4x"
                + " Oak Planks from Oak Log in your inventory's | under a minute to finish | ▲ | 3m"), Client.text());
        // The only own client entity is the outline, at the log.
        var outline = MC.level.ownEntities().iterator().next();
        assertInstanceOf(Display.BlockDisplay.class, outline);
        assertEquals(log, outline.blockPosition());

        MC.chat("/random helphehe");
        assertEquals("Helper off", Client.chat().getLast());
        Client.tick(1);
        // Turning the helper off removes the outline by the next tick.
        assertFalse(MC.level.ownEntities().iterator().hasNext());
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(mc(path));
    }

    @Test
    void secretCommandEnablesCommandsInSingleplayer() {
        Client.play("3×3");
        MC.chat("/random gamemodehehe");
        assertEquals(List.of("Commands enabled."), Client.chat());
        // The chat reply comes at once, but commands are enabled only on the next tick.
        assertFalse(SecretCommands.enabled(MC.player.getUUID()));
        Client.tick(1);
        assertTrue(SecretCommands.enabled(MC.player.getUUID()));
        assertTrue(MC.getSingleplayerServer().commandsAllowed());
    }
}
