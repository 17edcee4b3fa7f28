/*
 * Reads jujutsucraft mob effects on a living entity: a multiplier derived from the remaining
 * fatigue duration, and whether jackpot is active. Both helpers fall back to neutral results, 1.0
 * and false, when anything throws.
 */
package com.dordalin.entity.rct;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared RCT effect helpers.
 */
public final class RctEffects {
    private RctEffects() {
    }

    /**
     * The duration is divided by 600 and clamped to 0..10, so the result runs from 1.0 to 5.0. For
     * example, a duration of 1500 gives level 2.5 and a multiplier of 2.0; an absent effect counts
     * as duration 0.
     */
    public static double getFatigueMultiplierFromDuration(LivingEntity living) {
        // @formatter:off
        try {
            MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
            int duration = fatigue != null && living.m_21023_(fatigue) ? living.m_21124_(fatigue).m_19557_() : 0;
            double level = Math.min(Math.max(duration / 600D, 0D), 10D);
            return 1 + level * 0.4D;
        } catch (Throwable ignored) {
            return 1D;
        }
        // @formatter:on
    }

    /**
     * Checks the registered JACKPOT object first. If that object is absent, inactive or throws, it
     * looks the effect up in the Forge registry by id as a second attempt.
     */
    public static boolean hasJackpotEffect(LivingEntity living) {
        // @formatter:off
        try {
            try {
                MobEffect jackpotMain = JujutsucraftModMobEffects.JACKPOT.get();
                if (jackpotMain != null && living.m_21023_(jackpotMain))
                    return true;
            } catch (Throwable ignored) {
            }
            MobEffect jackpot = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "jackpot"));
            return jackpot != null && living.m_21023_(jackpot);
        } catch (Throwable ignored) {
            return false;
        }
        // @formatter:on
    }
}
