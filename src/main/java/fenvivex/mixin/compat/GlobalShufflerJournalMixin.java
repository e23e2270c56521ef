package fenvivex.mixin.compat;

import fenvivex.match.ClaimDetector;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Suppresses GlobalShuffler's journal packet while the shuffler is blocked.
// Does nothing when the mod isn't installed.
@Pseudo
@Mixin(targets = "globalshuffler.journal.Journal", remap = false)
public class GlobalShufflerJournalMixin {
    /**
     * require = 0 lets the game start when the target method or class is absent.
     */
    @Inject(method = "sendFull", at = @At("HEAD"), cancellable = true, require = 0)
    private static void fenviVex$noJournal(ServerPlayer player, CallbackInfo ci) {
        // Cancelling at HEAD sends no journal packet at all.
        if (ClaimDetector.shufflerBlocked(player.level().getServer())) ci.cancel();
    }
}
