package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * NBT (PersistentData → "dordalin") operations for the revive system.
 * <pre>
 *  {dordalin}
 *   ├── reviveRemaining    (int)  — remaining revive count  (default: caller-supplied)
 *   └── reviveRestoreRank  (int)  — rank to restore         (default: 0)
 * </pre>
 */
final class PlayerReviveData {

    /**
     * Persisted key names; renaming them loses stored revive state.
     */
    private static final String REVIVE_REMAINING_KEY    = "reviveRemaining";
    private static final String REVIVE_RESTORE_RANK_KEY = "reviveRestoreRank";

    private PlayerReviveData() {}

    // ── Revive Remaining ─────────────────────────────────────────────────────

    static int getReviveRemaining(Player player, int defaultValue) {
        if (player == null) return defaultValue;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            // 3 = int tag type
            if (!tag.m_128425_(REVIVE_REMAINING_KEY, 3)) return defaultValue;
            return tag.m_128451_(REVIVE_REMAINING_KEY);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("getReviveRemaining: failed to read NBT", e);
            }
            return defaultValue;
        }
    }

    /**
     * Stores value as given, with no range check. Failures are logged only with debug logging, so
     * a failed write is otherwise silent.
     */
    static void setReviveRemaining(Player player, int value) {
        if (player == null) return;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            tag.m_128405_(REVIVE_REMAINING_KEY, value);
            // Re-put under "dordalin" so the value lands in persistent data whether or not the
            // tag from getOrCreateAddonTag was already attached.
            player.getPersistentData().m_128365_("dordalin", tag);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("setReviveRemaining: failed to write NBT", e);
            }
        }
    }

    // ── Revive Restore Rank ──────────────────────────────────────────────────

    /**
     * Returns the stored restore rank.
     * Default = 0 when no value is stored.
     */
    static int getReviveRestoreRank(Player player) {
        // A stored 0 and an absent rank read the same, so 0 cannot mark a distinct rank.
        if (player == null) return 0;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            // 3 = int tag type
            if (!tag.m_128425_(REVIVE_RESTORE_RANK_KEY, 3)) {
                return 0;
            }
            return tag.m_128451_(REVIVE_RESTORE_RANK_KEY);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("getReviveRestoreRank: failed to read NBT", e);
            }
            return 0;
        }
    }

    static void setReviveRestoreRank(Player player, int rank) {
        if (player == null) return;
        try {
            CompoundTag tag = PlayerPersistentData.getOrCreateAddonTag(player);
            tag.m_128405_(REVIVE_RESTORE_RANK_KEY, rank);
            player.getPersistentData().m_128365_("dordalin", tag);
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("setReviveRestoreRank: failed to write NBT", e);
            }
        }
    }
}
