/*
 * Keeps two per-player ints in persistent data through PlayerPersistentData: a death painting CE
 * max bonus and a consumed count. Each add method reads the current value, combines it with the
 * delta and writes the result back. Update failures are caught and logged only when debug logging
 * is enabled.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.minecraft.world.entity.player.Player;

final class PlayerDeathPaintingData {

    private static final String DEATH_PAINTINGS_CE_MAX_BONUS_KEY = "deathPaintingsCeMaxBonus";
    private static final String DEATH_PAINTINGS_CONSUMED_KEY = "DORDALIN_DEATH_PAINTINGS_CONSUMED";

    private PlayerDeathPaintingData() {
    }

    static int getDeathPaintingsCeMaxBonus(Player player) {
        // Death Painting: persistent per-player CE max bonus.
        return PlayerPersistentData.getInt(player, DEATH_PAINTINGS_CE_MAX_BONUS_KEY, 0);
    }

    static void addDeathPaintingsCeMaxBonus(Player player, int delta) {
        // A null player or zero delta returns before any read or write, so no key gets created.
        if (player == null || delta == 0)
            return;
        try {
            int cur = getDeathPaintingsCeMaxBonus(player);
            // The sum is computed in long and clamped to 0 through Integer.MAX_VALUE, so it
            // neither goes below zero nor wraps; e.g. 5 plus -8 stores 0, and MAX_VALUE plus 1
            // stores MAX_VALUE.
            long next = (long) cur + (long) delta;
            int clamped = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, next));
            PlayerPersistentData.setInt(player, DEATH_PAINTINGS_CE_MAX_BONUS_KEY, clamped);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addDeathPaintingsCeMaxBonus: failed", e);
            }
        }
    }

    static int getDeathPaintingsConsumed(Player player) {
        // Death Painting: consumed count for this player.
        return PlayerPersistentData.getInt(player, DEATH_PAINTINGS_CONSUMED_KEY, 0);
    }

    static void addDeathPaintingsConsumed(Player player, int delta) {
        if (player == null || delta == 0)
            return;
        try {
            int cur = getDeathPaintingsConsumed(player);
            // Plain int addition with no clamp, unlike the bonus; e.g. 2 consumed plus 3 stores 5.
            PlayerPersistentData.setInt(player, DEATH_PAINTINGS_CONSUMED_KEY, cur + delta);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addDeathPaintingsConsumed: failed", e);
            }
        }
    }
}
