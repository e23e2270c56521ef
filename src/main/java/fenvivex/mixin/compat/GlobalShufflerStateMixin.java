package fenvivex.mixin.compat;

import fenvivex.match.ClaimDetector;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips GlobalShuffler's startup and its state packets while the shuffler is
// blocked. Does nothing when the mod isn't installed.
@Pseudo
@Mixin(targets = "globalshuffler.core.ShuffleState", remap = false)
public class GlobalShufflerStateMixin {
    /**
     * Cancelling here means GlobalShuffler never starts on a server whose match blocks it.
     */
    @Inject(method = "onServerStarted", at = @At("HEAD"), cancellable = true, require = 0)
    private static void fenviVex$skipInMatch(MinecraftServer server, CallbackInfo ci) {
        if (ClaimDetector.shufflerBlocked(server)) ci.cancel();
    }

    /**
     * require = 0 keeps loading working if this method is renamed or missing.
     */
    @Inject(method = "sendTo", at = @At("HEAD"), cancellable = true, require = 0)
    private static void fenviVex$noTimer(ServerPlayer player, CallbackInfo ci) {
        if (ClaimDetector.shufflerBlocked(player.level().getServer())) ci.cancel();
    }
}
