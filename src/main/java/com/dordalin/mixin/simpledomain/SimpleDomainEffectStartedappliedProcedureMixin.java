/*
 * Redirects each Math.min(double,double) call in the simple-domain start procedure so the radius
 * comes from the entity's SIMPLE_DOMAIN effect instead of the call's own arguments. require = 1
 * makes the mixin fail to apply if no such call matches.
 */
package com.dordalin.mixin.simpledomain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainEffectStartedappliedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SimpleDomainEffectStartedappliedProcedure.class, priority = 900)
public class SimpleDomainEffectStartedappliedProcedureMixin {

    private static final double MAX_RADIUS = 16.0;

    /**
     * value and max are the original arguments to Math.min, and the remaining parameters receive
     * execute's own arguments.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"),
            require = 1,
            remap = false
    )
    private static double jja$forceSimpleDomainRadius(
            double value,
            double max,
            LevelAccessor world, double x, double y, double z, Entity entity
    ) {
        if (entity instanceof LivingEntity living) {
            MobEffectInstance domainInst =
                    living.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());

            if (domainInst != null) {
                // For example, amplifier 1 with 120 ticks left gives min(0.5, 2.4) = 0.5, while
                // amplifier 10 with 20 ticks left gives min(5.0, 0.4) = 0.4.
                double amp = domainInst.m_19564_();

                // Radius from amplifier, capped by remaining duration
                return Math.min(
                        amp / 2.0,
                        domainInst.m_19557_() * 0.02
                );
            }

            // fallback if no Simple Domain
            return Math.min(value, max);
        }

        // Non-living entities keep the original result.
        return Math.min(value, max);
    }
}
