/*
 * Reads and writes two ints, the remaining revive count and a restore rank. Getters return a
 * fallback when the player is null, the key is absent or fails the m_128425_ check with 3, or
 * reading throws. Setters write the int, then store the compound back. Errors are caught and
 * logged only with debug logging on.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Revive values kept inside the "dordalin" compound obtained from
 * PlayerPersistentData.getOrCreateAddonTag.
 */
final class PlayerReviveData {

    private static final String REVIVE_REMAINING_KEY = "reviveRemaining";
    private static final String REVIVE_RESTORE_RANK_KEY = "reviveRestoreRank";

    private PlayerReviveData() {
    }

    /**
     * The caller's defaultValue is returned on every failure path, so each caller decides what an
     * unset count means.
     */
    static int getReviveRemaining(Player player, int defaultValue) {
        // Revive: how many revives the player has left.
        if (player == null)
            return defaultValue;
        try {
            CompoundTag addon = PlayerPersistentData.getOrCreateAddonTag(player);
            // A key stored with a different type counts as absent and yields the default.
            if (!addon.m_128425_(REVIVE_REMAINING_KEY, 3))
                return defaultValue;
            return addon.m_128451_(REVIVE_REMAINING_KEY);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("getReviveRemaining: failed to read NBT", e);
            }
            return defaultValue;
        }
    }

    static void setReviveRemaining(Player player, int value) {
        if (player == null)
            return;
        try {
            CompoundTag addon = PlayerPersistentData.getOrCreateAddonTag(player);
            addon.m_128405_(REVIVE_REMAINING_KEY, value);
            // Puts the compound back under "dordalin" after the change. Without this, the
            // value is kept only if the returned tag is already the stored one.
            player.getPersistentData().m_128365_("dordalin", addon);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("setReviveRemaining: failed to write NBT", e);
            }
        }
    }

    /**
     * No caller default here: a null player, an absent key and a read error all yield 0, which
     * cannot be told apart from a stored 0.
     */
    static int getReviveRestoreRank(Player player) {
        // Revive: stored rank to restore, 0 when unset.
        if (player == null)
            return 0;
        try {
            CompoundTag addon = PlayerPersistentData.getOrCreateAddonTag(player);
            if (!addon.m_128425_(REVIVE_RESTORE_RANK_KEY, 3))
                return 0;
            return addon.m_128451_(REVIVE_RESTORE_RANK_KEY);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("getReviveRestoreRank: failed to read NBT", e);
            }
            return 0;
        }
    }

    static void setReviveRestoreRank(Player player, int rank) {
        if (player == null)
            return;
        try {
            CompoundTag addon = PlayerPersistentData.getOrCreateAddonTag(player);
            addon.m_128405_(REVIVE_RESTORE_RANK_KEY, rank);
            // Same write-back step as in setReviveRemaining, needed for the same reason.
            player.getPersistentData().m_128365_("dordalin", addon);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("setReviveRestoreRank: failed to write NBT", e);
            }
        }
    }
}
