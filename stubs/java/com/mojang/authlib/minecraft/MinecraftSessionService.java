// Stand-in for Mojang's session service: joining a server's session does nothing here (sign-in is not rebuilt).
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {
	/**
	 * Does nothing; authlib's version sends the join to the session server.
	 */
	public void joinServer(UUID profileId, String accessToken, String serverId) {
	}
}
