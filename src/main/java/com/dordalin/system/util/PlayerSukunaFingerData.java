/*
 * Stores the accumulated Sukuna-finger CE max bonus in the addon's persistent data. It is read
 * with a default of 0 and changed by a delta, and the result is clamped into 0..Integer.MAX_VALUE.
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.entity.player.Player;

/**
 * NBT operations for sukuna finger bonuses.
 * <pre>
 * {dordalin}
 *  └── sukunaFingerCeMaxBonus (int)  — accumulated CE max bonus
 * </pre>
 */
final class PlayerSukunaFingerData {
	
	private static final String SUKUNA_FINGER_CE_MAX_BONUS_KEY = "sukunaFingerCeMaxBonus";
	
	private PlayerSukunaFingerData() {}

    static int getSukunaFingerCeMaxBonus(Player player) {
        return PlayerPersistentData.getInt(player, SUKUNA_FINGER_CE_MAX_BONUS_KEY, 0);
    }

    static void addSukunaFingerCeMaxBonus(Player player, int delta) {
        if (player == null || delta == 0) {
            return;
        }
        try {
            int cur = getSukunaFingerCeMaxBonus(player);
            // Widening to long keeps the sum from wrapping; for example, cur = 10 and delta = -25
            // give -15, which is stored as 0.
            long next = (long) cur + (long) delta;
            int clamped = (int) Math.max(0, Math.min(Integer.MAX_VALUE, next));
            PlayerPersistentData.setInt(player, SUKUNA_FINGER_CE_MAX_BONUS_KEY, clamped);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addSukunaFingerCeMaxBonus: failed", e);
            }
        }
    }
}
