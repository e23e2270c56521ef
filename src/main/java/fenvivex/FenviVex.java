/*
 * Mod entry point: on initialization it registers the claim detector, the stop-time clearing of
 * secret-command players and the helper, then logs the square pool's size and hash.
 */
package fenvivex;

import fenvivex.helper.Helper;
import fenvivex.match.ClaimDetector;
import fenvivex.square.Pool;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenviVex implements ModInitializer {
    public static final String MOD_ID = "minecraft-bingo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ClaimDetector.register();
        SecretCommands.register();
        Helper.register();
        LOGGER.info("Minecraft Bingo loaded: {} squares (pool {})", Pool.squares().size(), Pool.hash());
    }

    /**
     * Builds identifiers in the mod's namespace, so id("x") gives minecraft-bingo:x.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
