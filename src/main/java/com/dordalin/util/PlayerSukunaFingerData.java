/*
 * Tracks two per-player ints for Sukuna's fingers through PlayerPersistentData: a CE max bonus
 * under its own key and a consumed count under the shared
 * PersistentDataKeys.SUKUNA_FINGERS_CONSUMED key. Null players and zero deltas are ignored, and
 * update failures are logged only in debug mode.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.minecraft.world.entity.player.Player;

final class PlayerSukunaFingerData {

    private static final String SUKUNA_FINGER_CE_MAX_BONUS_KEY = "sukunaFingerCeMaxBonus";

    private PlayerSukunaFingerData() {
    }

    static int getSukunaFingerCeMaxBonus(Player player) {
        // Sukuna's Fingers: persistent CE max bonus.
        return PlayerPersistentData.getInt(player, SUKUNA_FINGER_CE_MAX_BONUS_KEY, 0);
    }

    static void addSukunaFingerCeMaxBonus(Player player, int delta) {
        if (player == null || delta == 0)
            return;
        try {
            int cur = getSukunaFingerCeMaxBonus(player);
            // Widened to long and clamped to 0 through Integer.MAX_VALUE before the int write;
            // e.g. a bonus of 10 with delta -15 stores 0.
            long next = (long) cur + (long) delta;
            int clamped = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, next));
            PlayerPersistentData.setInt(player, SUKUNA_FINGER_CE_MAX_BONUS_KEY, clamped);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addSukunaFingerCeMaxBonus: failed", e);
            }
        }
    }

    /**
     * Reads through the shared key constant, so any other code using
     * PersistentDataKeys.SUKUNA_FINGERS_CONSUMED sees this same count.
     */
    static int getFingersConsumed(Player player) {
        // Sukuna's Fingers: consumed count.
        return PlayerPersistentData.getInt(player, PersistentDataKeys.SUKUNA_FINGERS_CONSUMED, 0);
    }

    static void addFingersConsumed(Player player, int delta) {
        if (player == null || delta == 0)
            return;
        try {
            int cur = getFingersConsumed(player);
            // Plain int addition with no clamp, so 3 consumed plus 1 stores 4, and a negative
            // delta lowers the count.
            PlayerPersistentData.setInt(player, PersistentDataKeys.SUKUNA_FINGERS_CONSUMED, cur + delta);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addFingersConsumed: failed", e);
            }
        }
    }
}
