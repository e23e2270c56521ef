// Stand-in for Minecraft's ReloadableServerRegistries: the server's data-pack registries; here the loot tables,
// which start empty.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
	private ReloadableServerRegistries() {}

	public static class Holder {
		private final RegistryAccess lookup = new RegistryAccess();

		public RegistryAccess lookup() {
			return lookup;
		}

		public LootTable getLootTable(ResourceKey<LootTable> key) {
			Registry<LootTable> tables = lookup.lookupOrThrow(Registries.LOOT_TABLE);
			return tables.getOptional(key).orElse(LootTable.EMPTY);
		}
	}
}
