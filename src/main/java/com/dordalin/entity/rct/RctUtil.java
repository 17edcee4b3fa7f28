/*
 * Shared numeric helpers for reverse cursed technique: heal amount from an effect level, base
 * curse power drain per use, an optional half-cost reduction, and subtraction from the player's
 * pending curse power change. subtractFromCursePowerChange applies the reduction itself, while
 * subtractRawFromCursePowerChange expects a value that has already been adjusted.
 */
package com.dordalin.entity.rct;

import com.dordalin.system.util.AdvancementCacheService;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public final class RctUtil {

    public static final double BASE_AMOUNT = 12.5;
    public static final double AMPLIFIER_MULTIPLIER = 1.25;
    public static final double HEALTH_DIVISOR = 160.0;
    public static final double HEAL_FACTOR = 0.1;

    public static final int FATIGUE_DURATION_DIVISOR = 600;
    public static final int FATIGUE_MAX_LEVEL = 10;

    public static final double FATIGUE_BASE = 1.0;
    public static final double FATIGUE_MULTIPLIER = 0.4;
    public static final double DIFFICULTY_DIVISOR = 10.0;

    private RctUtil() {

    }

    /**
     * Grows linearly with the level: level 2 gives 12.5 + 2 * 1.25 = 15.0.
     */
    public static double computeAmount(double effectLevel) {
        return BASE_AMOUNT + effectLevel * AMPLIFIER_MULTIPLIER;
    }

    /**
     * A null target, or an error while reading health, gives 0.
     */
    public static double computeHealAmount(LivingEntity target, double amount, boolean pressM) {
        if (target == null) {
            return 0.0;
        }

        final double maxHp;
        final double hp;
        try {
            maxHp = target.m_21233_();
            hp = target.m_21223_();
        } catch (Throwable ignored) {
            return 0.0;
        }

        // Halve the heal while PRESS_M is set.

        double scaled = (maxHp / HEALTH_DIVISOR) * amount * HEAL_FACTOR;
        if (pressM) {
            scaled *= 0.5;
        }

        double missing = Math.max(0.0, maxHp - hp);
        // Example: max health 20 and amount 15.0 give 20 / 160 * 15 * 0.1 = 0.1875, or 0.09375
        // with PRESS_M. The result is then capped at the missing health, so a target at full
        // health gets 0.
        return Math.max(0.0, Math.min(scaled, missing));
    }

    /**
     * The base is 5 for entities marked CursedSpirit and 10 otherwise. It is divided by a fatigue
     * factor of 1 + 0.4 per full 600 ticks of FATIGUE duration, capped at 10 steps. Example: 1500
     * ticks gives 1500 / 600 = 2 by integer division, a factor of 1.8, and a drain of 10 / 1.8 ≈
     * 5.56. Errors leave the factor at 1.
     */
    public static double computeBaseRctDrain(LivingEntity living) {
        if (living == null) {
            return 0.0;
        }
        double amount = living.getPersistentData().m_128471_("CursedSpirit") ? 5 : 10;
        double fatigue = 1.0;
        try {
            MobEffect fatigueEffect = JujutsucraftModMobEffects.FATIGUE.get();
            if (fatigueEffect != null && living.m_21023_(fatigueEffect)) {
                int duration = living.m_21124_(fatigueEffect).m_19557_();
                fatigue = FATIGUE_BASE + Math.min(Math.max(duration, 0) / FATIGUE_DURATION_DIVISOR, FATIGUE_MAX_LEVEL) * FATIGUE_MULTIPLIER;
            }
        } catch (Throwable ignored) {

        }
        if (fatigue <= 0.0) {
            fatigue = FATIGUE_BASE;
        }
        return amount / fatigue;
    }

    /**
     * Halves the drain once if either the Choso or the Itadori condition holds; meeting both still
     * halves only once. Invalid input returns 0.
     */
    public static double applyRctEfficiencyHalfIfEligible(ServerPlayer player, double drain) {
        if (player == null || !Double.isFinite(drain) || drain <= 0.0) {
            return 0.0;
        }

        boolean hasChosoHalf = PlayerPersistentData.isPlayerChoso(player)
                && AdvancementCacheService.hasAdvancement(player, "dordalin", "choso_rct_efficiency_enhancement");
        boolean hasItadoriHalf = PlayerPersistentData.isPlayerItadori(player)
                && AdvancementCacheService.hasAdvancement(player, "dordalin", "itadori_rct_efficiency_enhancement");
        if (!hasChosoHalf && !hasItadoriHalf) {
            return drain;
        }

        return drain * 0.5;
    }

    public static void subtractFromCursePowerChange(ServerPlayer player, double drain) {
        if (player == null || !Double.isFinite(drain) || drain <= 0.0) {
            return;
        }
        double adjusted = applyRctEfficiencyHalfIfEligible(player, drain);
        if (adjusted <= 0.0) {
            return;
        }
        subtractRawFromCursePowerChange(player, adjusted);
    }

    public static void subtractRawFromCursePowerChange(ServerPlayer player, double drain) {
        if (player == null || !Double.isFinite(drain) || drain <= 0.0) {
            return;
        }

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(variables -> {
                    var cap = variables;
                    // The drain lowers the pending change, not curse power itself. A player
                    // without the capability is left unchanged.
                    cap.PlayerCursePowerChange -= drain;
                    cap.syncPlayerVariables(player);
                });
    }
}
