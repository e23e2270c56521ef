// Stand-in for Minecraft's User: the signed-in player, an offline profile named at launch.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record User(String getName, UUID getProfileId, String getAccessToken) {
	public static User offline(String name) {
		return new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "0");
	}
}
