// Stand-in for Fabric API's ServerLivingEntityEvents: ALLOW_DAMAGE (any false refuses the damage) and AFTER_DEATH,
// fired by LivingEntity.hurt on the server.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
	public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(listeners -> (entity, source, amount) -> {
		for (AllowDamage l : listeners) if (!l.allowDamage(entity, source, amount)) return false;
		return true;
	});
	public static final Event<AfterDeath> AFTER_DEATH = new Event<>(listeners -> (entity, source) -> {
		for (AfterDeath l : listeners) l.afterDeath(entity, source);
	});

	private ServerLivingEntityEvents() {}

	@FunctionalInterface
	public interface AllowDamage {
		boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
	}

	@FunctionalInterface
	public interface AfterDeath {
		void afterDeath(LivingEntity entity, DamageSource source);
	}
}
