// Stand-in for Minecraft's Entity: a thing in a level with a position, a motion applied each tick, and a box 0.6
// wide and 1.8 high.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
	private static int nextId;

	private final EntityType<?> type;
	private final Level level;
	private int id = ++nextId;
	private UUID uuid = UUID.randomUUID();
	private Vec3 position = Vec3.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public Vec3 position() {
		return position;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(position.x, position.y, position.z);
	}

	public double getY() {
		return position.y;
	}

	public double distanceToSqr(Vec3 to) {
		return position.distanceToSqr(to);
	}

	public void setPos(Vec3 pos) {
		position = pos;
	}

	public void setPos(double x, double y, double z) {
		position = new Vec3(x, y, z);
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 motion) {
		deltaMovement = motion;
	}

	public AABB getBoundingBox() {
		// Every type gets this box here; the game sizes it by entity type.
		return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
	}

	public boolean isAlive() {
		// Always true here; in the game it turns false once the entity is removed.
		return true;
	}

	/** One game tick: the entity moves by its motion. */
	public void tick() {
		position = position.add(deltaMovement);
	}

	/** Why an entity leaves a level. */
	public enum RemovalReason {
		DISCARDED
	}
}
