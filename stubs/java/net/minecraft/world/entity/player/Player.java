// Stand-in for Minecraft's Player: a living entity with an inventory, its own inventory menu (2x2 grid) and the menu
// it has open (its inventory menu when none other is).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	public final InventoryMenu inventoryMenu = new InventoryMenu();
	public AbstractContainerMenu containerMenu = inventoryMenu;
	private final Inventory inventory = new Inventory(this);

	@SuppressWarnings("unchecked")
	protected Player(Level level, UUID uuid) {
		super((EntityType<? extends LivingEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), level);
		setUUID(uuid);
	}

	public float getLuck() {
		// Always 0 here; the game reads the luck attribute.
		return 0;
	}

	public Inventory getInventory() {
		return inventory;
	}

	/** Whether the player may place command blocks and the like; not in survival. */
	public boolean canUseGameMasterBlocks() {
		// Always false here, even for an operator in creative mode.
		return false;
	}
}
