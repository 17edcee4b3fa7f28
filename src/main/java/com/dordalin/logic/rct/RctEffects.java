package com.dordalin.logic.rct;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles RCT-specific status effects like Fatigue.
 * Helper methods for calculating fatigue multipliers and Jackpot effects.
 */
public final class RctEffects {
    private RctEffects() {
    }

    // ═══════════════════════════════════════════════════════════════════
    // FATIGUE SYSTEM
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Calculate fatigue multiplier based on fatigue duration.
     * Each 30 seconds of fatigue = +0.4 to multiplier, level capped at 10.0 (300 seconds
     * of fatigue)
     * 
     * @param living The entity to check for fatigue effect
     * @return Multiplier from 1.0 (no fatigue) to 5.0 (max fatigue)
     */
    public static double getFatigueMultiplierFromDuration(LivingEntity living) {
        try {
            MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
            int duration = 0;
            if (fatigue != null && living.m_21023_(fatigue))
                duration = living.m_21124_(fatigue).m_19557_();
            // Fractional steps, unlike the whole 600-duration steps in
            // RctCostService.computeBaseRctCost. Example: duration 900 gives level 1.5 and
            // multiplier 1.6. Negative durations count as 0.
            double level = Math.min(Math.max(duration / 600.0, 0.0), 10.0);
            return 1.0 + level * 0.4;
        } catch (Throwable t) {
            // Any failure is treated as no fatigue, so the multiplier is 1.0.
            return 1.0;
        }
    }

    /**
     * Check if entity has the jackpot effect.
     * 
     * @param living The entity to check
     * @return true if the entity has the jackpot effect active
     */
    public static boolean hasJackpotEffect(LivingEntity living) {
        try {
            try {
                // Tries the registered holder first. If it throws or is absent, falls back to a
                // registry lookup by id. Any other failure returns false.
                MobEffect jackpotMain = JujutsucraftModMobEffects.JACKPOT.get();
                if (jackpotMain != null && living.m_21023_(jackpotMain))
                    return true;
            } catch (Throwable ignored) {
            }

            MobEffect jackpot = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "jackpot"));
            return jackpot != null && living.m_21023_(jackpot);
        } catch (Throwable t) {
            return false;
        }
    }

}
