/*
 * Forces a glow outline on entities the helper selects by returning true at the start of
 * shouldEntityAppearGlowing; otherwise the normal glow check runs unchanged.
 */
package fenvivex.client.mixin;

import fenvivex.client.HelperClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class HelperGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void fenviVex$helperGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (HelperClient.glows(entity)) cir.setReturnValue(true);
    }
}
