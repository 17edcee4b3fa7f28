/*
 * Computes divisors that lower charge thresholds: a zone effect divides by 1.2 plus 0.1 per
 * amplifier level, and a strength effect divides by 1.08 per level. The domain build divisor
 * multiplies both of these together. A null entity or a missing effect yields 1.0, which leaves
 * the threshold unchanged.
 */
package com.dordalin.world.zone;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class ZoneChargeUtils {

    public static double getZoneChargeDivisor(LivingEntity entity) {
        if (entity == null) return 1.0;

        MobEffectInstance effect = entity.m_21124_(JujutsucraftModMobEffects.ZONE.get());

        if (effect != null) {
            // Any zone effect divides by at least 1.2; amplifier 2 gives 1.4, so a threshold of
            // 100 becomes about 71.4.
            return 1.2 + (effect.m_19564_() * 0.1);
        }

        return 1.0;
    }

    public static double getAdjustedThreshold(double originalThreshold, LivingEntity entity) {
        double divisor = getZoneChargeDivisor(entity);
        return originalThreshold / divisor;
    }

    public static double getDomainStrengthDivisor(LivingEntity entity) {
        if (entity == null) {
            return 1.0;
        }

        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        if (strength == null) {
            return 1.0;
        }

        // Negative amplifiers are clamped, so this divisor never drops below 1; amplifier 1 gives
        // 1.08.
        int amplifier = Math.max(0, strength.m_19564_());
        return Math.pow(1.08D, amplifier);
    }

    public static double getDomainBuildDivisor(LivingEntity entity) {
        // Zone amplifier 2 with strength amplifier 1 gives 1.4 × 1.08 = 1.512, which turns a
        // threshold of 100 into about 66.1.
        return getZoneChargeDivisor(entity) * getDomainStrengthDivisor(entity);
    }

    public static double getAdjustedDomainBuildThreshold(double originalThreshold, LivingEntity entity) {
        return originalThreshold / getDomainBuildDivisor(entity);
    }

}
