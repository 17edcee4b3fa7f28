/*
 * Replaces the 4.0 and 16.0 Math.min caps in the Kusakabe and Iai Yuduki technique procedures with
 * a radius taken from the entity's Simple Domain effect. Every other Math.min call in execute
 * keeps its original result. With require = 0, a class that has no matching call does not cause an
 * error. The radius is 0 in self-only mode. Otherwise it is min(amplifier / 2, duration × 0.02),
 * where non-players use the higher of their Simple Domain and Strength amplifiers.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.world.sd.HollowWickerBasketService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueIaiYudukiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = {TechniqueKusakabe1Procedure.class, TechniqueIaiYudukiProcedure.class}, remap = false)
public class SimpleDomainCounterRangeProcedureMixin {

    // The trailing parameters capture execute's own arguments, which gives the handler access to
    // the entity.
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"),
            remap = false,
            require = 0
    )
    private static double jja$syncCounterStartRange(double value, double max,
                                                    LevelAccessor world, double x, double y, double z, Entity entity) {
        // only the 16.0 and 4.0 caps are replaced
        if (max != 4.0D && max != 16.0D) {
            return Math.min(value, max);
        }

        // value and max serve only as the fallback when no Simple Domain effect applies.
        return jja$resolveSimpleDomainRadius(entity, value, max);
    }

    private static double jja$resolveSimpleDomainRadius(Entity entity, double fallbackValue,
                                                        double fallbackMax) {
        // Non-living entities, a missing registry object and a missing effect all give the
        // original min(value, max).
        if (entity instanceof LivingEntity living) {
            MobEffect simpleDomain = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
            if (simpleDomain == null) {
                return Math.min(fallbackValue, fallbackMax);
            }

            MobEffectInstance domainInst = living.m_21124_(simpleDomain);
            if (domainInst == null) {
                return Math.min(fallbackValue, fallbackMax);
            }

            // Self-only mode is checked before the amplifier, so it always gives radius 0.
            if (HollowWickerBasketService.isSimpleDomainSelfOnlyMode(entity)) {
                return 0.0D;
            }

            double amp = domainInst.m_19564_();

            // Strength can only raise the amplifier, and only for non-players.
            if (!(living instanceof Player)) {
                MobEffectInstance strengthInst = living.m_21124_(MobEffects.f_19600_);
                if (strengthInst != null) {
                    amp = Math.max(amp, strengthInst.m_19564_());
                }
            }

            // The original cap is ignored here. Amplifier 6 with 200 ticks left gives min(3.0,
            // 4.0) = 3.0, while amplifier 40 with 2000 ticks gives 20.0, which is above 16.
            return Math.min(amp / 2.0, domainInst.m_19557_() * 0.02);
        }

        return Math.min(fallbackValue, fallbackMax);
    }
}
