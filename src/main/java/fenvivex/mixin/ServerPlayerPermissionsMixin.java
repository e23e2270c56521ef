package fenvivex.mixin;

import fenvivex.SecretCommands;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Players with secret commands enabled get owner-level permissions.
@Mixin(ServerPlayer.class)
public class ServerPlayerPermissionsMixin {
    /**
     * Checked on every permission query, so enabling or disabling takes effect at once without a
     * relog.
     */
    @Inject(method = "permissions", at = @At("HEAD"), cancellable = true)
    private void fenviVex$secretCommands(CallbackInfoReturnable<PermissionSet> cir) {
        if (SecretCommands.enabled(((ServerPlayer)(Object)this).getUUID())) {
            // Cancels the vanilla lookup; the player's normal permission level is ignored while
            // enabled.
            cir.setReturnValue(LevelBasedPermissionSet.OWNER);
        }
    }
}
