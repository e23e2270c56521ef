package fenvivex.mixin;

import fenvivex.match.ClaimDetector;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports instant health/harm effects hitting a player, both when ticked and
// when applied instantaneously.
@Mixin(targets = "net.minecraft.world.effect.HealOrHarmMobEffect")
public class HealOrHarmMobEffectMixin {
    /**
     * Hooked at HEAD so the report fires before the health change, even if the effect then kills
     * the player.
     */
    @Inject(method = "applyEffectTick", at = @At("HEAD"))
    private void fenviVex$tick(ServerLevel level, LivingEntity mob, int amplification,
                                     CallbackInfoReturnable<Boolean> cir) {
        // Only players are reported; mobs hit by the same effect are ignored.
        if (mob instanceof ServerPlayer player) ClaimDetector.onInstantEffect(player, (MobEffect) (Object) this);
    }

    /**
     * Splash and lingering hits go through this path, not applyEffectTick, so both need a hook.
     */
    @Inject(method = "applyInstantaneousEffect", at = @At("HEAD"))
    private void fenviVex$instant(ServerLevel level, @Nullable Entity source, @Nullable Entity owner,
                                        LivingEntity mob, int amplification, double scale, CallbackInfo ci) {
        if (mob instanceof ServerPlayer player) ClaimDetector.onInstantEffect(player, (MobEffect) (Object) this);
    }
}
