// Stand-in for Minecraft's Creeper: a mob that is charged (powered) once lightning strikes it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
	private boolean powered;

	public Creeper(EntityType<? extends Creeper> type, Level level) {
		super(type, level);
	}

	public boolean isPowered() {
		return powered;
	}

	/** Charges or uncharges it (stand-in for a lightning strike). */
	public void setPowered(boolean powered) {
		this.powered = powered;
	}
}
