/*
 * Keeps two per-player death-painting counters in the addon's persistent data through
 * PlayerPersistentData: a CE max bonus held within 0 and Integer.MAX_VALUE, and a running count of
 * paintings consumed. Each add method reads the current value through its getter, applies the
 * delta and writes the result back. A null player or a zero delta returns before any NBT is
 * touched. A runtime failure is logged only when debug logging is enabled.
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.entity.player.Player;

/**
 * NBT operations for death painting bonuses.
 * Two separate counters:
 * <ul>
 *   <li><b>deathPaintingsCeMaxBonus</b> — accumulated CE max bonus, clamped to [0, Integer.MAX_VALUE].</li>
 *   <li><b>DORDALIN_DEATH_PAINTINGS_CONSUMED</b> — cumulative count of death paintings consumed.</li>
 * </ul>
 */
final class PlayerDeathPaintingData {

    private static final String DEATH_PAINTINGS_CE_MAX_BONUS_KEY = "deathPaintingsCeMaxBonus";
    private static final String DEATH_PAINTINGS_CONSUMED_KEY     = "DORDALIN_DEATH_PAINTINGS_CONSUMED";

    private PlayerDeathPaintingData() {}

    // ── CE Max Bonus ─────────────────────────────────────────────────────────

    static int getDeathPaintingsCeMaxBonus(Player player) {
        return PlayerPersistentData.getInt(player, DEATH_PAINTINGS_CE_MAX_BONUS_KEY, 0);
    }

    static void addDeathPaintingsCeMaxBonus(Player player, int delta) {
        if (player == null || delta == 0) return;
        try {
            int cur = getDeathPaintingsCeMaxBonus(player);
            // The sum is taken in long so it cannot wrap: cur = Integer.MAX_VALUE - 5 with delta =
            // 10 clamps to Integer.MAX_VALUE, and cur = 3 with delta = -5 gives -2, which clamps
            // to 0.
            long next = (long) cur + (long) delta;
            int clamped = (int) Math.max(0, Math.min(Integer.MAX_VALUE, next));
            PlayerPersistentData.setInt(player, DEATH_PAINTINGS_CE_MAX_BONUS_KEY, clamped);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addDeathPaintingsCeMaxBonus: failed", e);
            }
        }
    }

    // ── Consumed Count ────────────────────────────────────────────────────────

    /** Cumulative number of death paintings consumed by this player. */
    static int getDeathPaintingsConsumed(Player player) {
        return PlayerPersistentData.getInt(player, DEATH_PAINTINGS_CONSUMED_KEY, 0);
    }

    static void addDeathPaintingsConsumed(Player player, int delta) {
        if (player == null || delta == 0) return;
        try {
            int cur = getDeathPaintingsConsumed(player);
            // A missing key reads as the default 0, so a first call with delta 1 stores 1.
            PlayerPersistentData.setInt(player, DEATH_PAINTINGS_CONSUMED_KEY, cur + delta);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("addDeathPaintingsConsumed: failed", e);
            }
        }
    }
}
