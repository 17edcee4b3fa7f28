/*
 * Adjusts the Simple Domain start procedure. The HEAD hook cancels the whole procedure when the
 * entity is in self-only mode. Otherwise execute runs, and the redirect replaces its
 * Math.min(double, double) result to set the radius. With require = 1, loading fails unless at
 * least one such call is found. Every matching Math.min call in execute goes through the same
 * replacement.
 */
package com.dordalin.mixin.world.sd;

import com.dordalin.world.sd.HollowWickerBasketService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainEffectStartedappliedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimpleDomainEffectStartedappliedProcedure.class, priority = 900)
public class SimpleDomainEffectStartedappliedProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$cancelRingParticleForHwb(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
            // Skip the whole start procedure in self-only mode.
            ci.cancel();
        }
    }

    /**
     * Recompute the Simple Domain radius: zero in self-only mode, otherwise
     * min(amplifier / 2, remaining duration * 0.02). Non-players may use their
     * Strength amplifier if it is higher.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"), require = 1, remap = false)
    private static double jja$forceSimpleDomainRadius(
            double value,
            double max,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity) {
        // Example: amplifier 4 with 300 ticks left gives min(2.0, 6.0) = 2.0, while 50 ticks left
        // gives min(2.0, 1.0) = 1.0. A non-player with amplifier 1 and Strength amplifier 5 uses
        // 5, giving 2.5 before the duration limit.
        if (entity instanceof LivingEntity livingEntity) {
            var simpleDomainEffect = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
            MobEffectInstance domainInst = livingEntity.m_21124_(simpleDomainEffect);
            if (domainInst == null) {
                // With no Simple Domain instance, the original min of the two arguments is
                // returned unchanged.
                return Math.min(value, max);
            }

            if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
                return 0.0D;
            }

            double amp = domainInst.m_19564_();

            if (!(livingEntity instanceof Player)) {
                MobEffectInstance strengthInst = livingEntity.m_21124_(MobEffects.f_19600_);
                if (strengthInst != null) {
                    amp = Math.max(amp, strengthInst.m_19564_());
                }
            }

            double lhs = amp / 2.0D;
            // Each 50 remaining ticks allow one unit of radius, so the radius shrinks as the
            // effect runs down.
            double rhs = domainInst.m_19557_() * 0.02D;
            return Math.min(lhs, rhs);
        }

        return Math.min(value, max);
    }
}
