/*
 * Holds the constants and formulas for reverse cursed technique strength and the healing it gives.
 */
package com.dordalin.logic.rct;

import net.minecraft.world.entity.LivingEntity;

/**
 * Общие вычисления для RCT-эффектов.
 */
public final class RctUtil {

    private RctUtil() {
    }

    public static final double BASE_AMOUNT = 12.5D;
    public static final double AMPLIFIER_MULTIPLIER = 1.25D;

    public static final double HEALTH_DIVISOR = 160.0D;
    public static final double HEAL_FACTOR = 0.1D;

    public static final int FATIGUE_DURATION_DIVISOR = 600;
    public static final int FATIGUE_MAX_LEVEL = 10;
    public static final double FATIGUE_BASE = 1.0D;
    public static final double FATIGUE_MULTIPLIER = 0.4D;

    public static final double DIFFICULTY_DIVISOR = 10.0D;

    public static final String RCT_OUTPUT_CASTER_UUID_KEY = "dordalin_rct_output_caster_uuid";
    public static final String RCT_OUTPUT_EXPIRE_TICK_KEY = "dordalin_rct_output_expire";
    /**
     * Used by RctOutputService as the offset added to the current game time for an output mark's
     * expiry.
     */
    public static final long RCT_OUTPUT_TTL_TICKS = 10L;

    public static double computeAmount(double effectLevel) {
        // Example: effect level 2 gives 12.5 + 2 × 1.25 = 15.0.
        return BASE_AMOUNT + effectLevel * AMPLIFIER_MULTIPLIER;
    }

    public static double computeHealAmount(LivingEntity target, double amount, boolean pressM) {
        if (target == null)return 0.0D;
        final double maxHp;
        final double hp;
        try {
            maxHp = target.m_21233_();
            hp = target.m_21223_();
        } catch (Throwable ignored) {
            return 0.0D;
        }
        // Example: max health 20 and amount 15 give 20/160 × 15 × 0.1 = 0.1875. PRESS_M halves
        // this to 0.09375.
        double scaled = (maxHp / HEALTH_DIVISOR) * amount * HEAL_FACTOR;
        if (pressM)scaled *= 0.5D;
        double missing = Math.max(0.0D, maxHp - hp);
        // The result never exceeds the missing health, so a target at full health receives 0.
        return Math.max(0.0D, Math.min(scaled, missing));
    }
}
