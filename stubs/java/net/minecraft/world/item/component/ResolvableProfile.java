// Stand-in for Minecraft's ResolvableProfile: a player profile known by its id.
package net.minecraft.world.item.component;

import java.util.UUID;

public record ResolvableProfile(UUID id) {
	public static ResolvableProfile createUnresolved(UUID id) {
		return new ResolvableProfile(id);
	}
}
