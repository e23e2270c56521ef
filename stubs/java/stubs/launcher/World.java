// The launcher's commands inside a world: each changes the integrated server's world or player as the game
// would, firing the Fabric events where the game does.
package stubs.launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;

final class World {
	private final Minecraft mc;

	World(Minecraft mc) {
		this.mc = mc;
	}

	void handle(String[] a) {
		if (a[0].equals("recipe")) {
			recipe(a);
			return;
		}
		IntegratedServer server = mc.getSingleplayerServer();
		if (server == null) throw new IllegalStateException("unknown command " + a[0] + " (or not in a world)");
		ServerPlayer me = server.getPlayerList().getPlayers().getFirst();
		ServerLevel level = me.level();
		switch (a[0]) {
			case "give" -> me.getInventory().add(new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
			case "potion" -> {
				ItemStack stack = new ItemStack(item(a[1]));
				stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.get(id(a[2])).orElseThrow()));
				me.getInventory().add(stack);
			}
			case "mine" -> {
				BlockPos at = me.blockPosition(), pos = new BlockPos(at.getX() + 1, at.getY(), at.getZ());
				level.setBlockAndUpdate(pos, block(a[1]).defaultBlockState());
				System.out.println(me.breakBlock(pos) ? "  broke " + a[1] + " at " + pos : "  the break was stopped");
			}
			case "setblock" -> level.setBlockAndUpdate(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
					Integer.parseInt(a[3])), block(a[4]).defaultBlockState());
			case "tp" -> me.teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
			case "biome" -> level.setBiome(me.blockPosition(),
					server.registryAccess().lookupOrThrow(Registries.BIOME).get(id(a[1])).orElseThrow());
			case "effect" -> me.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.get(id(a[1])).orElseThrow(), 600));
			case "kill" -> kill(me, level, a);
			default -> throw new IllegalArgumentException("unknown command " + a[0]);
		}
	}

	/** Keeps a shapeless recipe for every world opened from now on, as the data packs would, and adds it to the
	 * open world too (whose helper has learned its recipes on the first tick). */
	private void recipe(String[] a) {
		List<Ingredient> ingredients = new ArrayList<>();
		for (int i = 2; i < a.length; i++) ingredients.add(Ingredient.of(item(a[i])));
		Identifier id = Identifier.fromNamespaceAndPath("launcher", "recipe_" + (RecipeManager.DATA_PACKS.size() + 1));
		ShapelessRecipe recipe = new ShapelessRecipe(ingredients, new ItemStackTemplate(item(a[1])));
		RecipeManager.DATA_PACKS.put(id, recipe);
		IntegratedServer server = mc.getSingleplayerServer();
		if (server != null) server.getRecipeManager().add(id, recipe);
	}

	/** Spawns the mob beside the player, who hits it until it dies. */
	private static void kill(ServerPlayer me, ServerLevel level, String[] a) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id(a[1]));
		if (!(type.create(level, EntitySpawnReason.COMMAND) instanceof Entity mob))
			throw new IllegalArgumentException("can't spawn " + a[1]);
		if (mob instanceof Creeper creeper) creeper.setPowered(a.length > 2 && a[2].equals("charged"));
		mob.setPos(me.position().x + 2, me.position().y, me.position().z);
		level.addFreshEntity(mob);
		for (int hits = 0; mob.isAlive() && hits < 100; hits++) me.attack(mob);
		System.out.println(mob.isAlive() ? "  the " + a[1] + " took no harm" : "  killed " + a[1]);
	}

	void printOutlines() {
		if (mc.level == null) return;
		for (Entity e : mc.level.ownEntities()) {
			if (e instanceof Display.BlockDisplay d) System.out.println("  outline " + d.getBlockState() + " at " + e.blockPosition());
			else if (e instanceof Display) System.out.println("  outline item at " + e.blockPosition());
		}
	}

	private static Identifier id(String text) {
		return Identifier.parse(text);
	}

	private static Item item(String text) {
		return BuiltInRegistries.ITEM.getValue(id(text));
	}

	private static Block block(String text) {
		return BuiltInRegistries.BLOCK.getValue(id(text));
	}
}
